/*
 * Narrows the list to bills whose supplier id is among those that BizPartnerUtil returns for the
 * current user, on top of any filters the base class sets.
 */
package kd.scm.scp.formplugin;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.BizPartnerUtil;

/**
 * 协同列表插件基类：只显示当前用户所属商务伙伴的供应商的单据
 */
public class ScpCoreListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.getQFilters().add(new QFilter("supplier.id", "in", BizPartnerUtil.getSupplierByUserOfBizPartner()));
    }
}
