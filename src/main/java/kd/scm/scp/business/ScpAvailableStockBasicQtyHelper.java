/*
 * Fills matchqty on reconciliation detail rows. Shipped quantities from the check relations of the
 * details' entries are summed per order entry and sign. The quantity the order entry has already
 * reconciled is taken off, and the remainder is handed to the details in list order, so earlier
 * rows are served first.
 */
package kd.scm.scp.business;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.checkmapping.PurCheckMappingUtils;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.check.CheckRelationUtil;

/**
 * 对账明细的可匹配数量：订单分录已发货未对账的数量，按单据顺序分配给该订单分录的明细
 */
public class ScpAvailableStockBasicQtyHelper {
    public static void assembleDetailmatchQty(List<DynamicObject> detailRows) {
        Map<String, BigDecimal> available = new HashMap<>();
        for (DynamicObject relation : CheckRelationUtil
            .getRelationData(DynamicObjectUtil.getProVal2List(detailRows.toArray(new DynamicObject[0]), "entryid"))) {
            // The key is the order entry id plus "+" or "-" by the sign of outqty, and amounts are
            // stored as absolute values. For example, outqty -3 and -2 on one entry give the "-"
            // key a total of 5.
            available.merge(key(relation.get("poentryid"), relation.getBigDecimal("outqty")),
                relation.getBigDecimal("outqty").abs(), BigDecimal::add);
        }
        // 订单分录已对账数量不再可匹配
        for (DynamicObject order : QueryServiceHelper.query("pur_order",
            "materialentry.id poentryid,materialentry.sumcheckqty sumcheckqty",
            new QFilter[] {new QFilter("materialentry.id", "in",
                DynamicObjectUtil.getProVal2List(detailRows.toArray(new DynamicObject[0]), "poentryid"))},
            null)) {
            BigDecimal checked = order.getBigDecimal("sumcheckqty");
            if (checked != null && checked.signum() != 0) {
                // Reconciled quantity only reduces the bucket of the same sign and never takes it
                // below zero: a bucket of 5 with sumcheckqty 7 becomes 0. computeIfPresent leaves
                // entries with no shipped quantity absent.
                available.computeIfPresent(key(order.get("poentryid"), checked),
                    (k, qty) -> qty.subtract(checked.abs()).max(BigDecimal.ZERO));
            }
        }
        Set<String> deductBills = PurCheckMappingUtils.getDeductBill();
        for (DynamicObject detail : detailRows) {
            BigDecimal qty = detail.getBigDecimal("qty");
            // Rows without qty and rows from deduction bills are skipped and keep whatever
            // matchqty they had.
            if (qty == null || deductBills.contains(detail.getString("srcbilltype"))) {
                continue;
            }
            String key = key(detail.get("poentryid"), qty);
            // Example: bucket 5 and detail qty 3 give matchqty 3 and leave 2. A later detail of
            // qty 4 on the same key then gets 2, and the bucket drops to 0.
            BigDecimal matchQty = qty.abs().min(available.getOrDefault(key, BigDecimal.ZERO));
            available.put(key, available.getOrDefault(key, BigDecimal.ZERO).subtract(matchQty));
            // The match takes the detail's sign, so a return row of -3 with enough left gets -3.
            detail.set("matchqty", qty.signum() < 0 ? matchQty.negate() : matchQty);
        }
    }

    private static String key(Object poEntryId, BigDecimal qty) {
        return poEntryId + (qty.signum() < 0 ? "-" : "+");
    }
}
