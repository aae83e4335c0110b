// Stand-in for the host platform: attachments, kept as rows of bos_attachment.
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

import hoststub.Store;

public class AttachmentServiceHelper {
    @SuppressWarnings("unchecked")
    public static void saveTempAttachments(String formId, Object pkValue, String appId, Map<String, Object> attachments) {
        attachments.forEach((panel, files) -> {
            for (Map<String, Object> file : (List<Map<String, Object>>) files) {
                Store.add("bos_attachment", "fattachmentpanel", panel, "FInterID", String.valueOf(pkValue),
                    "FBillType", formId, "FNUMBER", String.valueOf(file.get("uid")), "fattachmentname", file.get("name"),
                    "furl", file.get("url"), "fappid", appId);
            }
        });
    }
}
