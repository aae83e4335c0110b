/*
 * Each public check asks whether any scm_apiconfig row has the given type. No other condition
 * applies, so a row of that type counts whatever its other fields hold.
 */
package kd.scm.common.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 外部系统集成配置（scm_apiconfig，按 type 区分）是否存在
 */
public class ApiConfigUtil {

    public static boolean hasCQScmConfig() {
        return hasConfig("CQSCM");
    }

    public static boolean hasEASScmConfig() {
        return hasConfig("EASSCM");
    }

    public static boolean hasXKScmConfig() {
        return hasConfig("XKSCM");
    }

    public static boolean hasEASConfig() {
        return hasConfig("EAS");
    }

    private static boolean hasConfig(String type) {
        return QueryServiceHelper.exists("scm_apiconfig", new QFilter[]{new QFilter("type", "=", type)});
    }
}
