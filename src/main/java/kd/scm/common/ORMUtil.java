/*
 * Thin wrappers over the platform query and data helpers. Both query overloads turn a nested map
 * of field to comparison operator to value into a QFilter array through buildFilters, so callers
 * can describe their conditions as plain maps.
 */
package kd.scm.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORMUtil {

    public static DynamicObjectCollection queryDynamicObjectCollection(String entity, String selectFields,
            Map<String, Map<String, Object>> filter, String orderBy, int top) {
        return QueryServiceHelper.query(entity, selectFields, buildFilters(filter), orderBy, top);
    }

    public static DynamicObjectCollection queryDynamicObjectCollection(String entity, String selectFields,
            Map<String, Map<String, Object>> filter) {
        // Unlike the five-argument overload, this one passes no order and no row limit.
        return QueryServiceHelper.query(entity, selectFields, buildFilters(filter), null);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    public static DynamicObject newDynamicObject(DynamicObjectType type) {
        return new DynamicObject(type);
    }

    /**
     * 字段 -> {比较符 -> 值} 转为过滤条件（全部为且）；比较符 "qfilter" 的值为现成的 QFilter
     */
    public static QFilter[] buildFilters(Map<String, Map<String, Object>> filter) {
        List<QFilter> filters = new ArrayList<>();
        // A null map gives an empty array, which means no conditions at all.
        if (filter != null) {
            for (Map.Entry<String, Map<String, Object>> field : filter.entrySet()) {
                for (Map.Entry<String, Object> cp : field.getValue().entrySet()) {
                    // Each inner entry becomes its own filter, so a field with two operators, such
                    // as {">=": a, "<=": b}, yields two filters. The key "qfilter" ignores the
                    // field name and casts its value, and that cast throws ClassCastException when
                    // the value is not a QFilter.
                    filters.add("qfilter".equals(cp.getKey()) ? (QFilter) cp.getValue()
                            : new QFilter(field.getKey(), cp.getKey(), cp.getValue()));
                }
            }
        }
        return filters.toArray(new QFilter[0]);
    }
}
