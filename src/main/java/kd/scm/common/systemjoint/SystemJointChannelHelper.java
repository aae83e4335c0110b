/*
 * Looks up integration channels in scm_apiconfig, either by the default flag or by id and type.
 */
package kd.scm.common.systemjoint;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 集成通道：集成配置（scm_apiconfig）的行，type 为对接类型，isdefault 标记默认通道
 */
public class SystemJointChannelHelper {

    public static Object getDefaultJointChannelId() {
        DynamicObject row = QueryServiceHelper.queryOne("scm_apiconfig", "id",
                new QFilter[]{new QFilter("isdefault", "=", Boolean.TRUE)});
        // Callers get 0 rather than null when no row is marked default.
        return row == null ? 0L : row.getLong("id");
    }

    public static boolean hasSpecJointType(String channelId, String jointType) {
        // Null or non-numeric ids return false before any query, so Long.valueOf below never
        // throws.
        if (channelId == null || !channelId.matches("\\d+")) {
            return false;
        }
        return QueryServiceHelper.exists("scm_apiconfig", new QFilter[]{
                new QFilter("id", "=", Long.valueOf(channelId)).and("type", "=", jointType)});
    }
}
