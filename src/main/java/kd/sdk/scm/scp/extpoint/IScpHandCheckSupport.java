/*
 * Declares the hooks of the check-center extension point. Every method has a default that returns
 * null or does nothing, so an implementation overrides only the hooks it needs;
 * ScpHandCheckSupportImpl overrides none.
 */
package kd.sdk.scm.scp.extpoint;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 对账中心扩展点：扩展查询字段、对账组维度、过滤条件及生成对账单时的字段
 */
public interface IScpHandCheckSupport {

    default List<String> getExtendFields() {
        return null;
    }

    default Map<String, List<String>> getEntityExtendFieldsMap() {
        return null;
    }

    default Map<String, List<String>> getExtendCheckGroups() {
        return null;
    }

    default List<String> removeCheckGroups() {
        return null;
    }

    default Map<String, Map<String, Object>> getFilterMap(Map<String, Object> customParams, String entityKey) {
        return null;
    }

    default void putCheckEntryFields(DynamicObject checkEntry, DynamicObject detail) {
    }

    default void putCheckHeadFields(DynamicObject checkBill, DynamicObject detail) {
    }
}
