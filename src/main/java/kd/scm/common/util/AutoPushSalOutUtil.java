/*
 * Creates delivery bills for the current user's suppliers from confirmed orders, one bill per
 * order that has an open line. The open quantity is the order quantity minus the shipped quantity
 * and minus the quantity already on unaudited delivery bills, so a rerun does not ship lines again
 * while their earlier bills are still pending. All new bills are saved in one call at the end.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 自动发货：为当前供应商已确认订单的可发货行生成发货单（每张订单一张）
 */
public class AutoPushSalOutUtil {

    public static void autoPushToSalOut() {
        List<DynamicObject> bills = new ArrayList<>(8);
        List<Long> suppliers = BizPartnerUtil.getSupplierByUserOfBizPartner();
        // With no supplier there is nothing to push, and the method returns before any query.
        if (suppliers == null || suppliers.isEmpty()) {
            return;
        }
        // 未审核发货单上已占用的数量
        Map<Long, BigDecimal> pending = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("scp_saloutstock", "materialentry.srcentryid srcentryid,materialentry.qty qty",
                new QFilter[]{new QFilter("billstatus", "in", new String[]{"A", "B"})}, null)) {
            // Several pending lines from one order line are summed, so 3 and 2 give 5.
            pending.merge(row.getLong("srcentryid"), row.getBigDecimal("qty"), BigDecimal::add);
        }
        QFilter filter = new QFilter("supplier.id", "in", suppliers).and("cfmstatus", "=", "B").and("billstatus", "!=", "D");
        for (DynamicObject order : BusinessDataServiceHelper.load("scp_order", "id", new QFilter[]{filter})) {
            DynamicObject bill = null;
            for (DynamicObject row : order.getDynamicObjectCollection("materialentry")) {
                // For example, qty 10, sumoutqty 4 and pending 5 leave 1, which becomes the new
                // line's quantity; pending 6 leaves -1, and the line is skipped.
                BigDecimal left = row.getBigDecimal("qty").subtract(row.getBigDecimal("sumoutqty"))
                        .subtract(pending.getOrDefault(row.getLong("id"), BigDecimal.ZERO));
                if (!"A".equals(row.getString("entrystatus")) || left.signum() <= 0) {
                    continue;
                }
                // The bill is created only when a line qualifies, so orders without open lines
                // produce no bill.
                if (bill == null) {
                    bill = BusinessDataServiceHelper.newDynamicObject("scp_saloutstock");
                    // The id is allocated first so that billno can be built from it as FH plus the
                    // id.
                    bill.set("id", DBServiceHelper.genLongIds("t_scp_saloutstock", 1)[0]);
                    bill.set("billno", "FH" + bill.getPkValue());
                    bill.set("supplier", order.get("supplier"));
                    bills.add(bill);
                }
                DynamicObject newRow = bill.getDynamicObjectCollection("materialentry").addNew();
                newRow.set("material", row.get("material"));
                newRow.set("qty", left);
                newRow.set("srcbillid", order.getPkValue());
                newRow.set("srcentryid", row.getPkValue());
                newRow.set("pobillid", row.get("pobillid"));
                newRow.set("poentryid", row.get("poentryid"));
            }
        }
        if (!bills.isEmpty()) {
            SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        }
    }
}
