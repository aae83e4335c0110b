/*
 * Adds one business-type filter to a list query, chosen by the menuType custom parameter of the
 * list's show parameter. VMI and REVMI match a fixed businesstype id, PMOM and CPOM match a
 * business-type number prefix, and any other or missing menuType adds no filter.
 */
package kd.scm.scp.formplugin;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * @description 增加附加过滤参数
 */
public class ScpListBizFilterPlugin extends AbstractListPlugin {

    /**
     * Matched against businesstype.id when menuType is VMI; REVMITYPEID plays the same role for
     * REVMI.
     */
    private static final long VMITYPEID = 688852433954466816l;
    public static final long REVMITYPEID = 691915699186345984L;

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilterList = e.getQFilters();
        String menuType = this.getView().getFormShowParameter().getCustomParam("menuType");
        if ("VMI".equals(menuType)) {
            QFilter qFilter = new QFilter("businesstype.id", "=", VMITYPEID);
            qFilterList.add(qFilter);
        } else if ("REVMI".equals(menuType)) {
            QFilter qFilter = new QFilter("businesstype.id", "=", REVMITYPEID);
            qFilterList.add(qFilter);
        }else if ("PMOM".equals(menuType)) {
            // A like pattern with a trailing % matches every business-type number that begins with
            // the given prefix.
            qFilterList.add(new QFilter("businesstype.number", "like", "604%"));
        } else if ("CPOM".equals(menuType)) {
            qFilterList.add(new QFilter("businesstype.number", "like", "WX110%"));
        }
    }
}
