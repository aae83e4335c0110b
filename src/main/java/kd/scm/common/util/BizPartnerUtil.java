/*
 * Resolves the current request user's business partners and the suppliers linked to them; the
 * other lookups build on getBizPartnerIds.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 当前用户的商务伙伴（bos_bizpartneruser）及其供应商（bd_supplier.bizpartner）
 */
public class BizPartnerUtil {

    public static Set<Long> getBizPartnerIds() {
        // A user with no partner rows gets an empty set.
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_bizpartneruser", "bizpartner.id bizpartner",
                new QFilter[]{new QFilter("user.id", "=", RequestContext.get().getCurrUserId())}, null)) {
            ids.add(row.getLong("bizpartner"));
        }
        return ids;
    }

    public static QFilter assembleQFilterBizPartner() {
        return new QFilter("bizpartner.id", "in", getBizPartnerIds());
    }

    public static List<Long> getSupplierByUserOfBizPartner() {
        List<Long> ids = new ArrayList<>();
        // Each call runs the partner query again before the supplier query.
        for (DynamicObject row : QueryServiceHelper.query("bd_supplier", "id",
                new QFilter[]{new QFilter("bizpartner.id", "in", getBizPartnerIds())}, null)) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    public static Object getBizPartnerBySupplier(Long supplierId) {
        DynamicObject row = QueryServiceHelper.queryOne("bd_supplier", "bizpartner.id bizpartner",
                new QFilter[]{new QFilter("id", "=", supplierId)});
        // Returns null when the supplier does not exist, otherwise the partner id as queried.
        return row == null ? null : row.get("bizpartner");
    }
}
