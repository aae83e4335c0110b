/*
 * Adds or removes reconciliation bills' quantities and tax amounts on the order entries they came
 * from. Entries are first summed per order entry id, then the matching pur_order rows are loaded,
 * adjusted and saved together.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 对账单反写采购订单分录的累计对账数量、金额（audit 加，其他操作减）
 */
public class BatchCheckUtil {
    public static void writeBackPurOrder(DynamicObject[] checkBills, String entryKey, String suffix, String op) {
        // Any op other than audit subtracts, so every other operation string reverses the amounts.
        BigDecimal sign = "audit".equals(op) ? BigDecimal.ONE : BigDecimal.ONE.negate();
        Map<Long, BigDecimal[]> sums = new HashMap<>();
        for (DynamicObject bill : checkBills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
                long poEntryId = entry.getLong("poentryid" + suffix);
                // Entries without an order entry id, stored as 0, are skipped.
                if (poEntryId == 0) {
                    continue;
                }
                // For example, two entries on order entry 7 with qty 2 and 3 give +5 under audit
                // and -5 under any other op.
                BigDecimal[] sum = sums.computeIfAbsent(poEntryId, k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
                sum[0] = sum[0].add(CommonUtil.getBigDecimalPro(entry.get("qty" + suffix)).multiply(sign));
                sum[1] = sum[1].add(CommonUtil.getBigDecimalPro(entry.get("taxamount" + suffix)).multiply(sign));
            }
        }
        // With nothing to write back, the load and the save are both skipped.
        if (sums.isEmpty()) {
            return;
        }
        DynamicObject[] orders = BusinessDataServiceHelper.load("pur_order",
            "id,materialentry.sumcheckqty,materialentry.sumchecktaxamount",
            new QFilter[] {new QFilter("materialentry.id", "in", sums.keySet())});
        for (DynamicObject order : orders) {
            for (DynamicObject row : order.getDynamicObjectCollection("materialentry")) {
                // Rows of the same order that have no sum are left unchanged, but they are saved
                // along with the order.
                BigDecimal[] sum = sums.get(row.getLong("id"));
                if (sum != null) {
                    row.set("sumcheckqty", CommonUtil.getBigDecimalPro(row.get("sumcheckqty")).add(sum[0]));
                    row.set("sumchecktaxamount", CommonUtil.getBigDecimalPro(row.get("sumchecktaxamount")).add(sum[1]));
                }
            }
        }
        SaveServiceHelper.save(orders);
    }
}
