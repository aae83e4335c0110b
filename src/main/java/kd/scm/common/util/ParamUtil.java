/*
 * Reads one application parameter value by app id and key.
 */
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 应用参数（scm_appparam：appid、paramkey、paramvalue）
 */
public class ParamUtil {

    public static Object getParamObj(String appId, String key) {
        DynamicObject row = QueryServiceHelper.queryOne("scm_appparam", "paramvalue",
                new QFilter[]{new QFilter("appid", "=", appId).and("paramkey", "=", key)});
        // No matching row gives null, which callers such as HandCheckUtil.getMaxCheckRow treat as
        // unset.
        return row == null ? null : row.get("paramvalue");
    }
}
