/*
 * Builds list filters for shipping bills from the current user's enabled business person records.
 * When the user has any such record, only bills whose salesperson is one of them are shown.
 * Otherwise the list stays empty and adds no restriction.
 */
package kd.scm.scp.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ScpBillOfBizPersonFilter {

    /**
     * 当前用户是启用的协同业务员时，只看其负责的发货单；否则不限制
     */
    public static List<QFilter> salOutStockFilter() {
        List<QFilter> filters = new ArrayList<>();
        List<Long> personIds = new ArrayList<>();
        // Only records with enable 1 count, so a disabled record leaves the user unrestricted.
        QFilter filter = new QFilter("user", "=", RequestContext.get().getCurrUserId()).and(new QFilter("enable", "=", "1"));
        for (DynamicObject person : QueryServiceHelper.query("scp_bizperson", "id", new QFilter[]{filter}, null)) {
            personIds.add(person.getLong("id"));
        }
        if (!personIds.isEmpty()) {
            filters.add(new QFilter("salesperson", "in", personIds));
        }
        return filters;
    }
}
