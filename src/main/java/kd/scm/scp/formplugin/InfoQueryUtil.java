/*
 * Supplies the select fields and query for logistics lookups. queryDynamicData works on a copy of
 * the caller's filter map and adds logisticsno != "" unless the caller already filters on
 * logisticsno, so only bills with a tracking number come back.
 */
package kd.scm.scp.formplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.common.ORMUtil;

public class InfoQueryUtil {

    /** 物流信息字段，别名与物流查询分录字段一致 */
    public static String assembleSelectFlied(String entityKey) {
        return "id billid,billno,bizpartner,supplier,logisticscompany,logisticsno";
    }

    /** 按过滤条件查询有物流单号的单据 */
    public static DynamicObjectCollection queryDynamicData(String entityKey, String selectFields, Map<String, Map<String, Object>> filterMap) {
        // The copy keeps the caller's outer map unchanged; the inner maps are still shared.
        Map<String, Map<String, Object>> filter = new HashMap<>(filterMap);
        Map<String, Object> hasLogistics = new HashMap<>(1);
        hasLogistics.put("!=", "");
        filter.putIfAbsent("logisticsno", hasLogistics);
        return ORMUtil.queryDynamicObjectCollection(entityKey, selectFields, filter);
    }
}
