/*
 * Sends a manual scene to the integration service of the channel named on the first data row, or
 * of the default channel, and wraps the service's reply.
 */
package kd.scm.common.helper.multisystemjoint;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.systemjoint.SystemJointChannelHelper;

/**
 * 多系统协同：把场景、数据行和参数交给行上集成通道所配置的集成系统
 */
public class ScMultiDataHandleServiceHelper {

    public static MultiDataHandleResult executeManualSceneHandle(String scene, List<DynamicObject> rows, Map<String, String> custom) {
        // Only the first row's channel is read, and an empty list falls back to the default
        // channel.
        String channelId = rows.isEmpty() ? null : rows.get(0).getString("jointdatachannelid");
        if (StringUtils.isBlank(channelId)) {
            channelId = String.valueOf(SystemJointChannelHelper.getDefaultJointChannelId());
        }
        // A non-numeric id, or an id with no matching scm_apiconfig row, returns an empty-message
        // result without calling the service.
        DynamicObject channel = channelId.matches("\\d+") ? QueryServiceHelper.queryOne("scm_apiconfig", "id,type",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(channelId))}) : null;
        if (channel == null) {
            return new MultiDataHandleResult("");
        }
        // The channel type, channel id, scene, rows and custom map are passed by position, and a
        // null answer also becomes an empty message.
        Object answer = DispatchServiceHelper.invokeBizService("scm", "sbs", "IMultiDataHandleService", "executeManualScene",
                channel.getString("type"), channelId, scene, rows, custom);
        return new MultiDataHandleResult(answer == null ? "" : answer.toString());
    }
}
