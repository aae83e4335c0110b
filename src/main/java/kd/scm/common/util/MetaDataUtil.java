/*
 * Lists an entry's field keys without id and seq, reading the entry type from a new, unsaved
 * object of the form rather than from stored data.
 */
package kd.scm.common.util;

import java.util.List;

import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MetaDataUtil {

    /**
     * 分录的字段标识（不含 id、seq）
     */
    public static List<String> getColumnKey(String formId, String entryKey) {
        List<String> keys = DynamicObjectUtil.getEntryentityProperties(BusinessDataServiceHelper
                .newDynamicObject(formId).getDynamicObjectCollection(entryKey).getDynamicObjectType());
        keys.remove("id");
        keys.remove("seq");
        return keys;
    }
}
