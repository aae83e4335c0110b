/*
 * Decides whether an entry row's line type marks it for acceptance; a row with no line type counts
 * as not acceptance.
 */
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class LineTypeUtil {

    /**
     * 行类型为验收类（行类型 isacceptance 为是）
     */
    public static boolean isLineTypeacceptance(DynamicObject row) {
        DynamicObject lineType = row.getDynamicObject("linetype");
        return lineType != null && lineType.getBoolean("isacceptance");
    }
}
