/*
 * Compares the quantities a component consumption bill reports with the planned component
 * quantities on its source order rows. assambleSubSumConQty sums this bill's consumption per
 * source component row and takes off what audited bills already consumed, using
 * assambleConsumeSubQty. It then splits the remainder into a part within plan and an over part,
 * and buildParam turns the over part into push parameters for a further bill of type 1.
 * buildParamByOrder and getConsumeMomentBotp serve pushes started from orders. The maps are keyed
 * by source component row id as a string.
 */
package kd.scm.scp.business;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

/**
 * Quantities of the component consumption bill (scp_moduleconsume) against the components of its
 * source order rows (scp_order materialentry.subentryentity).
 */
public class ScpModuleConsumeHelper {

    private static final String ENTRY = "materialentry";
    private static final String SUBENTRY = "subentryentity";
    private static final String SRCID = "subsrcbillentryid";

    /** Consumption type of the bill created for over-consumed quantities. */
    private static final String OVER_CONSUMETYPE = "1";

    /** Per source component row: quantity consumed by audited consumption bills (type 2 returns count negative). */
    public static Map<String, BigDecimal> assambleConsumeSubQty(DynamicObjectCollection materialentry) {
        // Collects the source component rows this bill refers to, so consumption on other rows is
        // left out of the result.
        Set<String> keys = new HashSet<>(8);
        for (DynamicObject row : materialentry) {
            for (DynamicObject sub : row.getDynamicObjectCollection(SUBENTRY)) {
                keys.add(sub.getString(SRCID));
            }
        }
        Map<String, BigDecimal> consumed = new HashMap<>(8);
        DynamicObject[] bills = BusinessDataServiceHelper.load("scp_moduleconsume", "id",
                new QFilter[]{new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal())});
        for (DynamicObject bill : bills) {
            boolean back = "2".equals(bill.getString("consumetype"));
            for (DynamicObject row : bill.getDynamicObjectCollection(ENTRY)) {
                for (DynamicObject sub : row.getDynamicObjectCollection(SUBENTRY)) {
                    String key = sub.getString(SRCID);
                    if (keys.contains(key)) {
                        // Quantities are taken as absolute values and the bill type gives the
                        // sign: type 2 subtracts and any other type adds. For example, 10 consumed
                        // and then 3 returned under type 2 gives 7.
                        BigDecimal qty = nvl(sub.getBigDecimal("subcurrconqty")).abs();
                        consumed.merge(key, back ? qty.negate() : qty, BigDecimal::add);
                    }
                }
            }
        }
        return consumed;
    }

    /**
     * For every non-backflushed component with over-issue control B, per source component row: the
     * quantity that may still be consumed (current) and what this bill consumes above it (over).
     */
    public static void assambleSubSumConQty(Map<String, BigDecimal> overQtyMap, Map<String, BigDecimal> currQtyMap,
            DynamicObjectCollection materialentry) {
        Map<String, BigDecimal> sum = new HashMap<>(8);
        Set<Long> orderIds = new HashSet<>(8);
        for (DynamicObject row : materialentry) {
            orderIds.add(row.getLong("srcbillid"));
            for (DynamicObject sub : row.getDynamicObjectCollection(SUBENTRY)) {
                // Only components that are not backflushed (isbackflush not B) and have over-issue
                // control B are checked. Other components leave both output maps untouched.
                if (!"B".equals(sub.getString("isbackflush")) && "B".equals(sub.getString("overissuecontrl"))) {
                    sum.merge(sub.getString(SRCID), nvl(sub.getBigDecimal("subcurrconqty")), BigDecimal::add);
                }
            }
        }
        // Returns before any query when no component qualifies, leaving the output maps as they
        // were.
        if (sum.isEmpty()) {
            return;
        }
        Map<String, BigDecimal> plan = new HashMap<>(8);
        for (DynamicObject order : BusinessDataServiceHelper.load("scp_order", "id",
                new QFilter[]{new QFilter("id", "in", orderIds)})) {
            for (DynamicObject row : order.getDynamicObjectCollection(ENTRY)) {
                for (DynamicObject comp : row.getDynamicObjectCollection(SUBENTRY)) {
                    // Keyed by the order component row id, which is the value the bill stores in
                    // subsrcbillentryid. A component with no plan counts as zero.
                    plan.put(comp.getString("id"), nvl(comp.getBigDecimal("subqty")));
                }
            }
        }
        Map<String, BigDecimal> consumed = assambleConsumeSubQty(materialentry);
        for (Map.Entry<String, BigDecimal> e : sum.entrySet()) {
            String key = e.getKey();
            // Example: plan 100, consumed 90 and this bill 15 give left 10, current 10 and over 5.
            // When consumption already exceeds plan, left is 0 and all 15 is over.
            BigDecimal left = nvl(plan.get(key)).subtract(nvl(consumed.get(key))).max(BigDecimal.ZERO);
            BigDecimal curr = e.getValue().min(left);
            currQtyMap.put(key, curr);
            // An over entry is written for every qualifying key, even when it is zero.
            overQtyMap.put(key, e.getValue().subtract(curr));
        }
    }

    /** Push parameters for a consumption bill of the over-consumed quantities, from the bills' source order rows. */
    public static void buildParam(DynamicObject[] bills, Map<String, String> paramMap,
            Map<Long, Collection<Long>> pushOrderData, Map<String, BigDecimal> overQtyBySrcEntryId) {
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection(ENTRY)) {
                for (DynamicObject sub : row.getDynamicObjectCollection(SUBENTRY)) {
                    // Only order rows with a component in the over map are pushed. The set per
                    // order drops repeated row ids.
                    if (overQtyBySrcEntryId.containsKey(sub.getString(SRCID))) {
                        pushOrderData.computeIfAbsent(row.getLong("srcbillid"), k -> new HashSet<>(8))
                                .add(row.getLong("srcbillentryid"));
                    }
                }
            }
        }
        paramMap.put("consumetype", OVER_CONSUMETYPE);
        // The over quantities travel as a JSON object keyed by source component row id.
        paramMap.put("subqty", JSON.toJSONString(overQtyBySrcEntryId));
    }

    /** Order id to the selected order rows that have components to report. */
    public static void buildParamByOrder(DynamicObject[] orders, Set<Long> selectedEntryIds,
            Map<Long, Collection<Long>> pushOrderData) {
        for (DynamicObject order : orders) {
            for (DynamicObject row : order.getDynamicObjectCollection(ENTRY)) {
                DynamicObjectCollection comps = row.getDynamicObjectCollection(SUBENTRY);
                // A row is pushed only when it is selected and has at least one component row,
                // grouped under its order id.
                if (selectedEntryIds.contains(row.getLong("id")) && comps != null && !comps.isEmpty()) {
                    pushOrderData.computeIfAbsent(order.getLong("id"), k -> new HashSet<>(8)).add(row.getLong("id"));
                }
            }
        }
    }

    /** Conversion rule id saved under paramKey in the module consumption parameter, or "". */
    public static String getConsumeMomentBotp(String paramKey) {
        // No filter is given, so the value comes from the first scp_modulecosbillparam record the
        // query returns. No record or a null value yields "".
        DynamicObject param = QueryServiceHelper.queryOne("scp_modulecosbillparam", paramKey, null);
        String value = param == null ? null : param.getString(paramKey);
        return value == null ? "" : value;
    }

    private static BigDecimal nvl(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }
}
