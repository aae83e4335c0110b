/*
 * Matches reconciliation details against supplier delivery lines and keeps the results in the page
 * cache, one JSON list per reconciliation group. buildMatchData and buildUnMatchData turn details
 * into suffixed maps through toMap and replace the whole cache through putCache. getDetailCache
 * and getAllDetailCache read the cache back, restoring dates and long values. fillMatchData then
 * totals the maps into the summary entry and can rebuild the detail entry. Check status 1 marks a
 * detail with no difference and 2 one where a difference remains.
 */
package kd.scm.common.util.check;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IPageCache;
import kd.scm.common.checkmapping.PurCheckMappingUtils;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ParamUtil;

/**
 * 对账中心：明细与发货数据匹配、明细页面缓存（按对账组）
 */
public class HandCheckUtil {
    /**
     * Page-cache key that holds the JSON array of group keys written by the last putCache.
     */
    private static final String CACHE_GROUPS = "handcheck_groups";
    /**
     * Prefix of the per-group cache keys; the group key is appended to it.
     */
    private static final String CACHE_DETAIL = "handcheck_detail_";
    /**
     * Row limit used when the parameter is unset or blank.
     */
    private static final int DEFAULT_MAX_ROW = 5000;

    public static Integer getMaxCheckRow(String entity, String paramKey) {
        Object val = ParamUtil.getParamObj(entity, paramKey);
        // The entity is passed as the app id of the parameter lookup; text that is not a whole
        // number throws NumberFormatException.
        return val == null || val.toString().trim().isEmpty() ? DEFAULT_MAX_ROW : Integer.valueOf(val.toString().trim());
    }

    public static String getGroupKey(DynamicObject row, String[] groups) {
        StringBuilder sb = new StringBuilder();
        for (String group : groups) {
            Object val = row.get(group);
            // A reference value adds its primary key and a null adds the text null, and every part
            // ends with a dash. Org 100, supplier 200 and currencies 1 and 1 give 100-200-1-1-
            // before any period is appended.
            sb.append(val instanceof DynamicObject ? ((DynamicObject)val).getPkValue() : val).append('-');
        }
        // 对账期间（查询明细时记下）也属于分组
        return row.containsProperty("checkperiod") ? sb.append(row.get("checkperiod")).toString() : sb.toString();
    }

    // 按订单分录及方向（入库/退货）汇总发货数据，分配给明细的可匹配数量即为出库数量
    public static void buildMatchData(AbstractFormDataModel model, IPageCache pageCache, List<DynamicObject> details,
        DynamicObjectCollection relations, String entryKey, String[] groupKeys, String suffix) {
        // Lines from deduction bill types keep their own qty and amount as the outbound values, so
        // toMap finds no difference and marks them 1.
        Set<String> deductBills = PurCheckMappingUtils.getDeductBill();
        Map<String, List<DynamicObject>> links = new HashMap<>();
        for (DynamicObject relation : relations == null ? Collections.<DynamicObject>emptyList() : relations) {
            // Delivery lines are bucketed by order entry and by the sign of their qty, which keeps
            // returns apart from receipts.
            links.computeIfAbsent(linkKey(relation.get("poentryid"), num(relation, "outqty")), k -> new ArrayList<>())
                .add(relation);
        }
        List<Map<String, Object>> maps = new ArrayList<>(details.size());
        for (DynamicObject detail : details) {
            BigDecimal qty = num(detail, "qty");
            BigDecimal outQty = qty;
            BigDecimal outAmt = num(detail, "taxamount");
            String outBillNo = null;
            if (!deductBills.contains(detail.getString("srcbilltype"))) {
                BigDecimal linkQty = BigDecimal.ZERO;
                BigDecimal linkAmt = BigDecimal.ZERO;
                Set<String> billNos = new LinkedHashSet<>();
                // The detail's own qty sign picks the bucket. Every detail on the same order entry
                // and sign sees the whole bucket, because nothing is used up.
                for (DynamicObject link : links.getOrDefault(linkKey(detail.get("poentryid"), qty), new ArrayList<>())) {
                    linkQty = linkQty.add(num(link, "outqty"));
                    linkAmt = linkAmt.add(num(link, "outtaxamount"));
                    billNos.add(link.getString("outbillno"));
                }
                // A stored matchqty overrides the linked total.
                outQty = detail.get("matchqty") == null ? linkQty : num(detail, "matchqty");
                // The linked amount is prorated to outQty: lines of qty 10 and 5 worth 113 and
                // 56.5, with matchqty 6, give 169.5 x 6 / 15 = 67.80. A linked qty of zero gives
                // 0.
                outAmt = linkQty.signum() == 0 ? BigDecimal.ZERO
                    : linkAmt.multiply(outQty).divide(linkQty, 2, RoundingMode.HALF_UP);
                // With no linked lines the bill number text is empty.
                outBillNo = String.join(",", billNos);
            }
            maps.add(toMap(detail, groupKeys, suffix, outQty, outAmt, outBillNo));
        }
        // Replaces any earlier cache, group by group.
        putCache(pageCache, maps, suffix);
    }

    public static void buildUnMatchData(AbstractFormDataModel model, IPageCache pageCache,
        List<DynamicObject> details, String entryKey, String[] groupKeys, String suffix) {
        List<Map<String, Object>> maps = new ArrayList<>(details.size());
        for (DynamicObject detail : details) {
            Map<String, Object> map = toMap(detail, groupKeys, suffix, BigDecimal.ZERO, BigDecimal.ZERO, null);
            // toMap with zero outbound values first sets both differences to the full qty and
            // amount; those values stay in the unmatch fields, while these overrides show no
            // difference and status 1.
            map.put("diffqty" + suffix, BigDecimal.ZERO);
            map.put("diffamt" + suffix, BigDecimal.ZERO);
            map.put("checkstatus" + suffix, "1");
            maps.add(map);
        }
        putCache(pageCache, maps, suffix);
    }

    public static List<Map<String, Object>> getAllDetailCache(IPageCache pageCache) {
        List<Map<String, Object>> all = new ArrayList<>();
        // Without a group list nothing has been cached and the result is empty; otherwise groups
        // are read in the cached order.
        String groups = pageCache.get(CACHE_GROUPS);
        for (String group : groups == null ? new ArrayList<String>() : JSON.parseArray(groups, String.class)) {
            all.addAll(getDetailCache(pageCache, group));
        }
        return all;
    }

    public static List<Map<String, Object>> getDetailCache(IPageCache pageCache, String groupKey) {
        List<Map<String, Object>> details = new ArrayList<>();
        String json = pageCache.get(CACHE_DETAIL + groupKey);
        // An unknown group gives an empty list.
        if (json == null) {
            return details;
        }
        for (Object obj : JSON.parseArray(json)) {
            Map<String, Object> detail = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>)obj).entrySet()) {
                Object val = entry.getValue();
                // toMap stored dates as epoch milliseconds; only keys starting with billdate are
                // turned back into Date, and other date fields stay numbers.
                if (entry.getKey().startsWith("billdate") && val instanceof Number) {
                    val = new Date(((Number)val).longValue());
                } else if (val instanceof Integer) {
                    // Small whole numbers come back from JSON as Integer and are widened to Long,
                    // the type that ids and keys had before caching.
                    val = Long.valueOf((Integer)val);
                }
                detail.put(entry.getKey(), val);
            }
            details.add(detail);
        }
        return details;
    }

    // 汇总行取组内明细的出库金额、差异及状态；flag 为真时明细同时写入明细分录
    public static void fillMatchData(IDataModel model, List<Map<String, Object>> details, String suffix,
        boolean flag) {
        // For each group, index 0 totals the outbound amounts and index 1 the differences; a group
        // with any detail whose status is not 1 gets status 2.
        Map<String, BigDecimal[]> groupSums = new HashMap<>();
        Set<String> diffGroups = new LinkedHashSet<>();
        for (Map<String, Object> detail : details) {
            String groupKey = String.valueOf(detail.get("groupkey" + suffix));
            BigDecimal[] sums = groupSums.computeIfAbsent(groupKey, k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
            sums[0] = sums[0].add(num(detail.get("outtaxamount" + suffix)));
            sums[1] = sums[1].add(num(detail.get("diffamt" + suffix)));
            if (!"1".equals(detail.get("checkstatus" + suffix))) {
                diffGroups.add(groupKey);
            }
        }
        DynamicObjectCollection sumRows = model.getEntryEntity("sumentryentity");
        for (int i = 0; i < sumRows.size(); i++) {
            String groupKey = sumRows.get(i).getString("groupkey");
            BigDecimal[] sums = groupSums.get(groupKey);
            // Summary rows whose group has no detail in the list keep their current values.
            if (sums != null) {
                model.setValue("outtaxamount", sums[0], i);
                model.setValue("diffamt", sums[1], i);
                model.setValue("checkstatus", diffGroups.contains(groupKey) ? "2" : "1", i);
            }
        }
        if (!flag) {
            return;
        }
        String entryKey = "materialentryentity" + suffix;
        // Only map keys that are properties of the entry are written, so the suffixed keys must
        // equal its property names.
        List<String> properties =
            DynamicObjectUtil.getEntryentityProperties(model.getEntryEntity(entryKey).getDynamicObjectType());
        TableValueSetter values = new TableValueSetter();
        for (int row = 0; row < details.size(); row++) {
            for (Map.Entry<String, Object> entry : details.get(row).entrySet()) {
                if (properties.contains(entry.getKey())) {
                    values.set(entry.getKey(), entry.getValue(), row);
                }
            }
        }
        // The model must be an AbstractFormDataModel, or the cast throws ClassCastException.
        AbstractFormDataModel formModel = (AbstractFormDataModel)model;
        // Old rows are deleted first, so the entry ends up holding exactly the given details, in
        // list order.
        formModel.deleteEntryData(entryKey);
        formModel.beginInit();
        formModel.batchCreateNewEntryRow(entryKey, values);
        formModel.endInit();
    }

    // 明细均来自实际单据，无需构造虚拟单据
    public static void buildVirtualData(List<Map<String, Object>> details, String entity, String suffix) {
    }

    // 协同对账：非抵扣明细须关联采购订单
    public static Map<String, Object> getVerifyRowMessage(List<DynamicObject> rows, String suffix) {
        Set<String> deductBills = PurCheckMappingUtils.getDeductBill();
        List<String> noOrderRows = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            // Deduction bill lines need no order; any other line with poentryid 0 is reported by
            // its 1-based position.
            if (!deductBills.contains(row.getString("srcbilltype" + suffix)) && row.getLong("poentryid" + suffix) == 0) {
                noOrderRows.add(String.valueOf(i + 1));
            }
        }
        Map<String, Object> result = new HashMap<>(2);
        // succed is true only when every row passes, and a message is added only on failure, for
        // example listing 2,5 when rows 2 and 5 lack an order.
        result.put("succed", noOrderRows.isEmpty());
        if (!noOrderRows.isEmpty()) {
            result.put("message", MessageFormat.format(ResManager.loadKDString("第{0}行没有关联采购订单，不能生成对账单。",
                "HandCheckUtil_0", "scm-scp-formplugin", new Object[0]), String.join(",", noOrderRows)));
        }
        return result;
    }

    /**
     * Copies each property of the detail, plus srcbilltype, into a map under suffixed keys.
     * References become primary keys and dates become epoch milliseconds, so the map survives the
     * JSON cache. Differences are detail minus outbound: qty 10 and amount 113 against outbound 10
     * and 110 give diffqty 0, diffamt 3 and status 2, while equal values give status 1. The
     * unmatch fields start equal to the differences.
     */
    private static Map<String, Object> toMap(DynamicObject detail, String[] groupKeys, String suffix, BigDecimal outQty,
        BigDecimal outAmt, String outBillNo) {
        Map<String, Object> map = new LinkedHashMap<>();
        List<String> keys = DynamicObjectUtil.getEntryentityProperties(detail.getDynamicObjectType());
        keys.add("srcbilltype");
        for (String key : keys) {
            Object val = detail.get(key);
            if (val instanceof DynamicObject) {
                val = ((DynamicObject)val).getPkValue();
            } else if (val instanceof Date) {
                val = ((Date)val).getTime();
            }
            map.put(key + suffix, val);
        }
        BigDecimal qty = num(detail, "qty");
        BigDecimal amt = num(detail, "taxamount");
        BigDecimal diffQty = qty.subtract(outQty);
        BigDecimal diffAmt = amt.subtract(outAmt);
        map.put("groupkey" + suffix, getGroupKey(detail, groupKeys));
        map.put("cfmqty" + suffix, qty);
        map.put("cfmamt" + suffix, amt);
        map.put("outqty" + suffix, outQty);
        map.put("outtaxamount" + suffix, outAmt);
        map.put("outbillno" + suffix, outBillNo);
        map.put("diffqty" + suffix, diffQty);
        map.put("diffamt" + suffix, diffAmt);
        map.put("unmatchqty" + suffix, diffQty);
        map.put("unmatchtaxamount" + suffix, diffAmt);
        map.put("checkstatus" + suffix, diffQty.signum() == 0 && diffAmt.signum() == 0 ? "1" : "2");
        return map;
    }

    private static void putCache(IPageCache pageCache, List<Map<String, Object>> maps, String suffix) {
        // Every group listed by the previous call is removed first, so groups missing from the new
        // data do not linger; the group list itself is rewritten last.
        String oldGroups = pageCache.get(CACHE_GROUPS);
        if (oldGroups != null) {
            JSON.parseArray(oldGroups, String.class).forEach(group -> pageCache.remove(CACHE_DETAIL + group));
        }
        Map<String, List<Map<String, Object>>> byGroup = new LinkedHashMap<>();
        for (Map<String, Object> map : maps) {
            // Groups keep the order in which their first detail appears.
            byGroup.computeIfAbsent(String.valueOf(map.get("groupkey" + suffix)), k -> new ArrayList<>()).add(map);
        }
        byGroup.forEach((group, list) -> pageCache.put(CACHE_DETAIL + group, JSON.toJSONString(list)));
        pageCache.put(CACHE_GROUPS, JSON.toJSONString(byGroup.keySet()));
    }

    /**
     * Order entry 1001 with qty -3 gives 1001-, and with qty 5 or 0 gives 1001+.
     */
    static String linkKey(Object poEntryId, BigDecimal qty) {
        return poEntryId + (qty.signum() < 0 ? "-" : "+");
    }

    static BigDecimal num(DynamicObject row, String key) {
        return num(row.get(key));
    }

    static BigDecimal num(Object val) {
        // Parses the value's text, so BigDecimal, Long, Integer and numeric strings all work; null
        // or empty text gives 0, and any other text throws NumberFormatException.
        return val == null || val.toString().isEmpty() ? BigDecimal.ZERO : new BigDecimal(val.toString());
    }
}
