package kd.scm.scp.formplugin.list;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.BizPartnerUtil;

/**
 * scp_blueprint 插件
 *
 */
public class ScpBluePrintListPlugin extends AbstractListPlugin {

    /**
     * Only blueprints that are in status "C", enabled, and have a supplier entry for one of the
     * user's partners are listed. If looking up the partners fails, a notification is shown and the
     * filter matches no partner, so no blueprint is listed.
     */
    @Override
    public void setFilter(final SetFilterEvent e) {
        final List<QFilter> qFilters = e.getQFilters();
        try {
            final Set<Long> bizPartnerIds = BizPartnerUtil.getBizPartnerIds();
            qFilters.add(new QFilter("supplierentry.bizpartner", "in", bizPartnerIds).and("status", "=", "C")
                    .and("enable", "=", "1"));
        } catch (final Exception exception) {
            getView().showTipNotification(exception.getMessage());
            qFilters.add(new QFilter("supplierentry.bizpartner", "in", Collections.emptySet()));
        }
    }
}
