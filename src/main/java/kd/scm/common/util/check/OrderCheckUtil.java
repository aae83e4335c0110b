/*
 * Keeps order check bills in step with purchase orders. updateOrderCheckentry creates any missing
 * check bills and entry rows, one row per order entry. updateOrderCheckDataByPoBillNo sets each
 * row's status by comparing the confirmed reconciliation qty with the ordered qty. A check bill
 * takes its order's bill number, which is how the second method finds it from order numbers.
 */
package kd.scm.common.util.check;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ORMUtil;

/**
 * 订单核对流程（pur_ordercheck）：每个订单分录一行，状态 A 未对账、B 部分对账、D 已对账
 */
public class OrderCheckUtil {
    // 为订单补齐核对流程单及分录
    public static void updateOrderCheckentry(String entity, Map<String, Map<String, Object>> filter) {
        // The same filters select both the check bills and the orders, so their fields must exist
        // on both entities.
        QFilter[] filters = ORMUtil.buildFilters(filter);
        Map<String, DynamicObject> checks = new HashMap<>();
        for (DynamicObject check : BusinessDataServiceHelper.load(entity, "id,billno,entryentity.poentryid", filters)) {
            // Keyed by bill number; a duplicate number keeps the last bill loaded.
            checks.put(check.getString("billno"), check);
        }
        List<DynamicObject> saves = new ArrayList<>();
        for (DynamicObject order : BusinessDataServiceHelper.load("pur_order", "id,billno,materialentry.id", filters)) {
            DynamicObject check = checks.get(order.getString("billno"));
            // An order without a check bill gets a new one carrying the order's number.
            if (check == null) {
                check = BusinessDataServiceHelper.newDynamicObject(entity);
                check.set("billno", order.getString("billno"));
            }
            Set<Long> have = new HashSet<>();
            check.getDynamicObjectCollection("entryentity").forEach(row -> have.add(row.getLong("poentryid")));
            for (DynamicObject orderRow : order.getDynamicObjectCollection("materialentry")) {
                // Only order entries not already present are appended, so repeated runs add no
                // duplicates.
                if (!have.contains(orderRow.getLong("id"))) {
                    check.getDynamicObjectCollection("entryentity").addNew().set("poentryid", orderRow.getPkValue());
                }
            }
            saves.add(check);
        }
        // Every visited check bill is saved in one call, whether it changed or not.
        SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
    }

    // 按对账单数量更新订单分录的核对状态
    public static void updateOrderCheckDataByPoBillNo(List<String> poBillNos, String op) {
        // Confirmed qty per order entry, taken from reconciliation bills that name these orders.
        Map<Long, BigDecimal> checked = sum("scp_check", "entryentity1.poentryid1", "entryentity1.qty1",
            new QFilter("entryentity1.pobillno1", "in", poBillNos));
        Map<Long, BigDecimal> ordered = sum("pur_order", "materialentry.id", "materialentry.qty",
            new QFilter("billno", "in", poBillNos));
        DynamicObject[] checks = BusinessDataServiceHelper.load("pur_ordercheck", "id,entryentity.poentryid,entryentity.status",
            new QFilter[] {new QFilter("billno", "in", poBillNos)});
        for (DynamicObject check : checks) {
            for (DynamicObject row : check.getDynamicObjectCollection("entryentity")) {
                BigDecimal qty = checked.getOrDefault(row.getLong("poentryid"), BigDecimal.ZERO);
                BigDecimal orderQty = ordered.getOrDefault(row.getLong("poentryid"), BigDecimal.ZERO);
                // With 10 ordered, confirmed 0 gives A, 4 gives B, and 10 or 12 gives D. An entry
                // missing from the order sums has order qty 0, so any positive confirmed qty gives
                // D.
                row.set("status", qty.signum() == 0 ? "A" : qty.compareTo(orderQty) >= 0 ? "D" : "B");
            }
        }
        SaveServiceHelper.save(checks);
    }

    private static Map<Long, BigDecimal> sum(String entity, String keyField, String qtyField, QFilter filter) {
        Map<Long, BigDecimal> sums = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, keyField + " k," + qtyField + " q",
            new QFilter[] {filter}, null)) {
            BigDecimal qty = row.getBigDecimal("q");
            // Rows with the same key are added up, and a null qty counts as 0.
            sums.merge(row.getLong("k"), qty == null ? BigDecimal.ZERO : qty, BigDecimal::add);
        }
        return sums;
    }
}
