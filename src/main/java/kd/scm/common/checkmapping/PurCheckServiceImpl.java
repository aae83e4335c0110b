/*
 * Collects audited entry rows that are not yet reconciled from inbound, return and claim bills,
 * and totals them per reconciliation group. getData queries each entity, using select for the
 * field list and buildFilters for the conditions. It tags every row with its source type, then
 * folds the rows into summary rows keyed by HandCheckUtil.getGroupKey over the groups computed
 * once in the constructor. Claim rows add to deducttaxamount and the other rows to taxamount,
 * while every row adds to cfmamt. Each group's period text is built last, from the requested date
 * range or from the group's earliest and latest bill dates.
 */
package kd.scm.common.checkmapping;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.constant.InitDataConstant;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.MaterialUtil;
import kd.scm.common.util.OrgUtil;
import kd.scm.common.util.check.HandCheckImpl;
import kd.scm.common.util.check.HandCheckUtil;

/**
 * 对账数据：已审核、未对账未开票的入库、退货及索赔（抵扣）明细，按对账组汇总
 */
public class PurCheckServiceImpl {
    /**
     * Entities are queried in this order, so the detail list holds inbound rows first, then
     * returns, then claims, each sorted by billdate and billno.
     */
    public static final String[] DETAIL_ENTITIES = {"scp_instock", "scp_return", "scp_claim"};
    /**
     * The aliases flatten header and materialentry fields into one row per entry. Alias names such
     * as supplier, settleorg and taxamount are the keys that getData and the grouping read.
     */
    private static final String SELECT = "id billid,billno,billdate,org invorg,curr,loccurr,exchrate,"
        + "businesstype businesstype_in,materialentry.id entryid,materialentry.entrysettleorg settleorg,"
        + "materialentry.settlesup supplier,materialentry.material material,materialentry.materialdesc materialdesc,"
        + "materialentry.unit unit,materialentry.qty qty,materialentry.price price,materialentry.taxprice taxprice,"
        + "materialentry.taxrate taxrate,materialentry.tax tax,materialentry.taxamount taxamount,"
        + "materialentry.pobillno pobillno,materialentry.pobillid pobillid,materialentry.poentryid poentryid,"
        + "materialentry.ispresent ispresent,materialentry.discounttype discounttype,materialentry.dctrate dctrate,"
        + "materialentry.dctamount dctamount,materialentry.remark remark";
    private final Set<String> extFields;
    private final Map<String, Set<String>> extFieldsByEntity;
    private final String[] groups;

    public PurCheckServiceImpl(Set<String> extFields, Map<String, Set<String>> extFieldsByEntity,
        Map<String, Set<String>> extGroups, Set<String> removedGroups, boolean flag) {
        // Both field sources are kept by reference and read again on every select call.
        this.extFields = extFields;
        this.extFieldsByEntity = extFieldsByEntity;
        // Groups are fixed at construction, so every getData call on this instance groups by the
        // same fields.
        this.groups = new HandCheckImpl(extFields, extFieldsByEntity, extGroups, removedGroups).getCheckGroups();
    }

    public Map<String, Object> getData(Map<String, Map<String, Object>> params, Map<String, Object> customParams,
        String jointChannelId) {
        Set<String> deductBills = PurCheckMappingUtils.getDeductBill();
        DynamicObjectCollection details = new DynamicObjectCollection();
        // period is the billdate operator map from params, such as {">=": from, "<=": to}. The
        // same map also reaches the query filters through buildFilters.
        Map<String, Object> period = params.get("billdate");
        for (String entity : DETAIL_ENTITIES) {
            DynamicObjectCollection rows = QueryServiceHelper.query(entity, select(entity),
                buildFilters(entity, params, customParams), "billdate,billno");
            for (DynamicObject row : rows) {
                // srcbilltype is set after the query so that later code can tell claim rows from
                // inbound and return rows.
                row.set("srcbilltype", entity);
                // 对账期间属于对账组：按对账日期对账时各期间的行分开汇总
                row.set("checkperiod", period == null ? null : period.get("<="));
                details.add(row);
            }
        }
        // A blank scp_handcheck object is used only for its sumentryentity collection, so each new
        // summary row carries that entry's properties.
        DynamicObjectCollection sums =
            BusinessDataServiceHelper.newDynamicObject("scp_handcheck").getDynamicObjectCollection("sumentryentity");
        // Linked maps keep the summary rows and date ranges in the order their groups first
        // appear.
        Map<String, DynamicObject> sumMap = new LinkedHashMap<>();
        Map<String, Date[]> dates = new LinkedHashMap<>();
        for (DynamicObject detail : details) {
            String groupKey = HandCheckUtil.getGroupKey(detail, groups);
            DynamicObject sum = sumMap.get(groupKey);
            if (sum == null) {
                sum = sums.addNew();
                sum.set("groupkey", groupKey);
                for (String group : groups) {
                    // A group field missing from the summary entry still takes part in the key but
                    // is not copied.
                    if (sum.containsProperty(group)) {
                        sum.set(group, detail.get(group));
                    }
                }
                sumMap.put(groupKey, sum);
            }
            BigDecimal taxAmount = detail.getBigDecimal("taxamount");
            // For example, a group with an inbound row of 100 and a claim row whose taxamount is
            // 30 ends with taxamount 100, deducttaxamount 30 and cfmamt 130.
            String amountKey = deductBills.contains(detail.getString("srcbilltype")) ? "deducttaxamount" : "taxamount";
            sum.set(amountKey, sum.getBigDecimal(amountKey).add(taxAmount));
            sum.set("cfmamt", sum.getBigDecimal("cfmamt").add(taxAmount));
            Date billDate = detail.getDate("billdate");
            // The first row seeds both ends of the range. A null date there leaves an end null
            // until a dated row replaces it, which the null checks below allow.
            Date[] range = dates.computeIfAbsent(groupKey, k -> new Date[] {billDate, billDate});
            if (billDate != null && (range[0] == null || billDate.before(range[0]))) {
                range[0] = billDate;
            }
            if (billDate != null && (range[1] == null || billDate.after(range[1]))) {
                range[1] = billDate;
            }
        }
        // 对账期间：查询期间的起止日，未限定的一端取组内单据日期
        for (Map.Entry<String, DynamicObject> sum : sumMap.entrySet()) {
            Date[] range = dates.get(sum.getKey());
            // An end given in the query wins; otherwise the group's own earliest or latest bill
            // date is used.
            Object from = period != null && period.get(">=") != null ? period.get(">=") : range[0];
            Object to = period != null && period.get("<=") != null ? period.get("<=") : range[1];
            // The text is the end date, then a colon and the start date when a start is known,
            // both as yyyy-MM-dd.
            String checkPeriod = DateUtil.date2str((Date)to, "yyyy-MM-dd");
            if (from != null) {
                checkPeriod = checkPeriod + ":" + DateUtil.date2str((Date)from, "yyyy-MM-dd");
            }
            sum.getValue().set("checkperiod", checkPeriod);
        }
        Map<String, Object> result = new LinkedHashMap<>(2);
        result.put("sum", sums);
        result.put("detail", details);
        return result;
    }

    /**
     * Returns the fixed SELECT plus the shared extra fields and this entity's extra fields. The
     * set drops duplicates between the two sources, and with no extras SELECT is returned
     * unchanged.
     */
    private String select(String entity) {
        Set<String> fields = new HashSet<>();
        if (extFields != null) {
            fields.addAll(extFields);
        }
        if (extFieldsByEntity != null && extFieldsByEntity.get(entity) != null) {
            fields.addAll(extFieldsByEntity.get(entity));
        }
        return fields.isEmpty() ? SELECT : SELECT + "," + String.join(",", fields);
    }

    private QFilter[] buildFilters(String entity, Map<String, Map<String, Object>> params,
        Map<String, Object> customParams) {
        // Caller conditions come first, and the fixed conditions below are always appended, all
        // joined with AND.
        List<QFilter> filters = new ArrayList<>(Arrays.asList(ORMUtil.buildFilters(params)));
        filters.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal()));
        filters.add(new QFilter("writeoffflag", "!=", "1"));
        // Only entries that are neither flagged as checked or invoiced nor carry a positive
        // reconciled quantity pass.
        filters.add(new QFilter("materialentry.ischeckorinvoice", "=", Boolean.FALSE));
        filters.add(new QFilter("materialentry.sumcheckqty", "<=", BigDecimal.ZERO));
        // When a custom parameter is blank, ids falls back to the user's suppliers or permitted
        // orgs, so a blank parameter still narrows the query instead of dropping the condition.
        filters.add(new QFilter("materialentry.settlesup", "in",
            ids(customParams.get("supplier"), BizPartnerUtil::getSupplierByUserOfBizPartner)));
        filters.add(new QFilter("materialentry.entrysettleorg", "in",
            ids(customParams.get("settleorg"), () -> OrgUtil.getHasSettlePermissionOrgs(entity))));
        filters.add(new QFilter("org", "in", ids(customParams.get("rcvorg"), () -> OrgUtil.getUserHasPermissionOrgs(entity))));
        // Material group has no default, so a blank value adds no material condition.
        List<Long> groupIds = ids(customParams.get("materialgroup"), null);
        if (groupIds != null) {
            filters.add(new QFilter("materialentry.material", "in", MaterialUtil.getMaterialByGroup(groupIds.toArray())));
        }
        Set<Long> vmi = new HashSet<>(Arrays.asList(InitDataConstant.BUSINESSTYPE_VMI_ID, InitDataConstant.BUSINESSTYPE_REVMI_ID));
        // Rows of the two VMI business types pass only when vmisettle is 1; rows of any other type
        // pass.
        filters.add(new QFilter("businesstype", "not in", vmi)
            .or(new QFilter("businesstype", "in", vmi).and(new QFilter("vmisettle", "=", "1"))));
        // 已生成对账单的明细不再参与对账
        List<Long> checked = QueryServiceHelper.query("scp_check", "entryentity1.srcentryid1 srcentryid",
            new QFilter[] {new QFilter("entryentity1.srcbilltype1", "=", entity)}, null)
            .stream().map(row -> row.getLong("srcentryid")).collect(Collectors.toList());
        if (!checked.isEmpty()) {
            filters.add(new QFilter("materialentry.id", "not in", checked));
        }
        return filters.toArray(new QFilter[0]);
    }

    // 逗号分隔的 id 参数；为空时取默认范围
    private static List<Long> ids(Object param, Supplier<List<Long>> defaults) {
        // "1, 2" gives [1, 2]. A blank value returns the default list, or null when there is no
        // default supplier, and a non-numeric item throws NumberFormatException.
        if (param == null || param.toString().trim().isEmpty()) {
            return defaults == null ? null : defaults.get();
        }
        return Arrays.stream(param.toString().split(",")).map(s -> Long.valueOf(s.trim())).collect(Collectors.toList());
    }
}
