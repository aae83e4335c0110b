/*
 * Builds and saves component consumption bills from the selected order rows. For each order in
 * pushOrderData it loads the source bill and adds one consumption row for each selected order row
 * that has at least one component with a quantity, with one sub-row per such component. Orders
 * that yield no rows produce no bill. All bills are saved in a single call, and their ids are
 * returned under the key data.
 */
package kd.scm.scp.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Service IScpSalOutAuditAutoModuleConsumeService: creates component consumption bills
 * (scp_moduleconsume) from the components of order rows, one bill per order, through the
 * conversion rule that botpNumber names.
 */
public class ScpSalOutAuditAutoModuleConsumeServiceImpl {

    @SuppressWarnings("unchecked")
    public Map<String, Object> autoCreateModuleConsumeService(Map<String, Object> param) {
        String sourceEntity = (String) param.get("sourceEntity");
        String targetEntity = (String) param.get("targetEntity");
        Object botpNumber = param.get("botpNumber");
        Set<Long> ids = new HashSet<>(8);
        // 按 botpNumber 指定的转换规则生成单据（未指定时用源单到目标单的规则），规则不存在则不生成
        if (ConvertMetaServiceHelper.loadRules(sourceEntity, targetEntity).stream()
                .noneMatch(r -> botpNumber == null || r.getId().equals(botpNumber.toString()))) {
            return Map.of("data", ids);
        }
        // Keys are source order ids and values are the order-row ids to consume. The map must be
        // present, because the loop reads it without a check.
        Map<Long, Collection<Long>> pushOrderData = (Map<Long, Collection<Long>>) param.get("pushOrderData");
        Map<String, String> paramMap = (Map<String, String>) param.get("paramMap");
        Object billStatus = param.get("billStatus");
        String consumeType = paramMap == null ? null : paramMap.get("consumetype");
        // Quantities per order component row; without them each component takes its order quantity.
        JSONObject qtys = paramMap == null || paramMap.get("subqty") == null ? null : JSON.parseObject(paramMap.get("subqty"));
        List<DynamicObject> bills = new ArrayList<>(8);
        for (Map.Entry<Long, Collection<Long>> e : pushOrderData.entrySet()) {
            DynamicObject order = BusinessDataServiceHelper.loadSingle(e.getKey(), sourceEntity);
            if (order == null) {
                continue;
            }
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(targetEntity);
            // Defaults are status A when billStatus is absent and consumption type 0 when paramMap
            // has none.
            bill.set("billstatus", billStatus == null ? "A" : billStatus.toString());
            bill.set("consumetype", consumeType == null ? "0" : consumeType);
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
            for (DynamicObject orderRow : order.getDynamicObjectCollection("materialentry")) {
                if (!e.getValue().contains(orderRow.getLong("id"))) {
                    continue;
                }
                DynamicObjectCollection subs = null;
                for (DynamicObject comp : orderRow.getDynamicObjectCollection("subentryentity")) {
                    // When subqty JSON is given, it is keyed by component row id as a string, and
                    // a component missing from it is skipped. For example, {"12":5} with
                    // components 11 and 12 yields only component 12 with quantity 5. Without the
                    // JSON, a component whose own subqty is null is skipped.
                    BigDecimal qty = qtys == null ? comp.getBigDecimal("subqty") : qtys.getBigDecimal(comp.getString("id"));
                    if (qty == null) {
                        continue;
                    }
                    // The consumption row is created on the first component that has a quantity.
                    // An order row whose components all lack one therefore adds nothing.
                    if (subs == null) {
                        DynamicObject row = rows.addNew();
                        row.set("material", orderRow.get("material"));
                        row.set("srcbillid", order.getLong("id"));
                        row.set("srcbillentryid", orderRow.getLong("id"));
                        subs = row.getDynamicObjectCollection("subentryentity");
                    }
                    DynamicObject sub = subs.addNew();
                    sub.set("submaterial", comp.get("submaterial"));
                    sub.set("subsrcbillentryid", comp.getLong("id"));
                    sub.set("isbackflush", comp.getString("isbackflush"));
                    sub.set("overissuecontrl", comp.getString("overissuecontrl"));
                    sub.set("subcurrconqty", qty);
                    // The same quantity goes into both the current and the base quantity field.
                    sub.set("subcurrconbaseqty", qty);
                }
            }
            // A bill is kept only if at least one row was added to it.
            if (!rows.isEmpty()) {
                bills.add(bill);
            }
        }
        if (!bills.isEmpty()) {
            // Save is called once for all bills. When no order yielded rows, nothing is saved and
            // the returned set is empty.
            SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
            for (DynamicObject bill : bills) {
                ids.add(bill.getLong("id"));
            }
        }
        // Map.of returns an unmodifiable map.
        return Map.of("data", ids);
    }
}
