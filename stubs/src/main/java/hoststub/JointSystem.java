// Stand-in for the integrated systems behind the multi-system joint: keeps the order attachments it receives per channel and answers in JSON.
package hoststub;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;

public class JointSystem {
    private static final Map<String, Set<String>> ATTACHMENTS = new HashMap<>();
    private static String refusal;

    /** A test's own call: the next request is refused with this message. */
    public static void refuseNext(String message) {
        refusal = message;
    }

    /** Attachment uids the system of that channel holds for the order. */
    public static Set<String> attachments(String channelId, String orderId) {
        return ATTACHMENTS.getOrDefault(channelId + "/" + orderId, new LinkedHashSet<>());
    }

    public static void clear() {
        ATTACHMENTS.clear();
        refusal = null;
    }

    public String executeManualScene(String type, String channelId, String scene, List<DynamicObject> rows, Map<String, String> custom) {
        String error = refusal;
        refusal = null;
        Set<String> kept = ATTACHMENTS.computeIfAbsent(channelId + "/" + custom.get("orderBillId"), k -> new LinkedHashSet<>());
        Set<String> uids = new LinkedHashSet<>();
        for (Map<?, ?> file : JSON.parseArray(custom.get("attachmentList"), Map.class)) {
            uids.add(String.valueOf(file.get("uid")));
        }
        if (error == null && !"manualorderuploadfile".equals(scene)) {
            error = type + " does not handle scene " + scene;
        } else if (error == null && "B".equals(custom.get("type")) && !kept.containsAll(uids)) {
            uids.removeAll(kept);
            error = type + " never received attachment " + uids;
        } else if (error == null) {
            if ("A".equals(custom.get("type"))) {
                kept.addAll(uids);
            } else {
                kept.removeAll(uids);
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", error == null);
        answer.put("message", error == null ? "" : error);
        return JSON.toJSONString(JSON.toJSONString(answer));
    }
}
