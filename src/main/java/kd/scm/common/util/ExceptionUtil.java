/*
 * Joins the messages of operation results into one string, one message per line; a null list
 * yields an empty string.
 */
package kd.scm.common.util;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.operate.result.IOperateInfo;

public class ExceptionUtil {

    public static String getErrorInfoDetails(List<IOperateInfo> infos) {
        return infos == null ? "" : infos.stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
    }
}
