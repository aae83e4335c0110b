/*
 * Checks order rows before shipping. verifyOrderRowCanStock first looks for draft shipping bills
 * (status A) made from the given rows; if any exist it returns their ids and a message offering to
 * view them, and only otherwise does it check each order row. check tells whether every given
 * order row is fully shipped or fully received. Results go back in a map under the keys data,
 * message and succed.
 */
package kd.scm.scp.business;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 订单发货校验
 */
public class ScpOrderBillHelper {

    /**
     * 订单行能否发货：已有未提交发货单时返回其id（data）；否则已关闭或无可发货数量的行不能发货（succed false）
     */
    public static Map<String, Object> verifyOrderRowCanStock(Map<Long, Collection<Long>> orderIdToEntryIds) {
        Map<String, Object> result = new HashMap<>(4);
        Set<Long> entryIds = new HashSet<>(16);
        // Entry ids of all orders are flattened into one set, because the draft query matches only
        // by entry.
        orderIdToEntryIds.values().forEach(entryIds::addAll);
        Set<Long> draftIds = new LinkedHashSet<>(8);
        Set<String> draftNos = new LinkedHashSet<>(8);
        QFilter draft = new QFilter("materialentry.srcentryid", "in", entryIds).and("billstatus", "=", "A");
        // Sorted by billno. The linked sets keep that order and list a draft only once even when
        // it matches through several rows.
        for (DynamicObject bill : QueryServiceHelper.query("scp_saloutstock", "id,billno", new QFilter[]{draft}, "billno")) {
            draftIds.add(bill.getLong("id"));
            draftNos.add(bill.getString("billno"));
        }
        if (!draftIds.isEmpty()) {
            result.put("data", draftIds);
            result.put("message", MessageFormat.format(ResManager.loadKDString("订单行已有未提交的发货单：{0}，是否查看？",
                    "ScpOrderBillHelper_0", "scm-scp-formplugin", new Object[0]), String.join("、", draftNos)));
            // When drafts exist the map has no succed key, so callers must look at data first.
            return result;
        }
        List<String> refused = new ArrayList<>(8);
        QFilter rows = new QFilter("id", "in", orderIdToEntryIds.keySet()).and("materialentry.id", "in", entryIds);
        for (DynamicObject row : QueryServiceHelper.query("scp_order", "billno,billstatus,materialentry.seq seq,"
                + "materialentry.entrystatus entrystatus,materialentry.qty qty,materialentry.sumoutqty sumoutqty",
                new QFilter[]{rows}, "billno, seq")) {
            // A row is refused when its order has status D, its entry status is not A, or qty is
            // not above sumoutqty. For example, qty 10 with 10 shipped is refused and with 9.5
            // shipped passes.
            if ("D".equals(row.getString("billstatus")) || !"A".equals(row.getString("entrystatus"))
                    || nvl(row.getBigDecimal("qty")).compareTo(nvl(row.getBigDecimal("sumoutqty"))) <= 0) {
                // Each refused row is named billno-seq, in billno and seq order.
                refused.add(row.getString("billno") + "-" + row.getInt("seq"));
            }
        }
        // succed is also true when the query returns no rows.
        result.put("succed", refused.isEmpty());
        if (!refused.isEmpty()) {
            result.put("message", MessageFormat.format(ResManager.loadKDString("订单行{0}已关闭或无可发货数量，不能发货。",
                    "ScpOrderBillHelper_1", "scm-scp-formplugin", new Object[0]), String.join("、", refused)));
        }
        return result;
    }

    /**
     * 订单行是否已全部发货或收货
     */
    public static boolean check(BeforeDoOperationEventArgs e, List<Long> orderEntryIds) {
        Collection<DynamicObject> rows = QueryServiceHelper.query("scp_order", "materialentry.qty qty,"
                + "materialentry.sumoutqty sumoutqty,materialentry.sumreceiptqty sumreceiptqty",
                new QFilter[]{new QFilter("materialentry.id", "in", orderEntryIds)}, null);
        for (DynamicObject row : rows) {
            BigDecimal qty = nvl(row.getBigDecimal("qty"));
            // A row that has shipped less than qty and also received less than qty makes the
            // answer false at once. For example, qty 10 with 10 shipped and 4 received counts as
            // done.
            if (qty.compareTo(nvl(row.getBigDecimal("sumoutqty"))) > 0 && qty.compareTo(nvl(row.getBigDecimal("sumreceiptqty"))) > 0) {
                return false;
            }
        }
        // No matching rows gives false, so an empty id list never passes.
        return !rows.isEmpty();
    }

    private static BigDecimal nvl(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }
}
