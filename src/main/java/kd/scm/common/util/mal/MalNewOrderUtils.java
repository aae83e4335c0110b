/*
 * Tells whether a business type counts as goods; a null type counts as not goods.
 */
package kd.scm.common.util.mal;

import kd.bos.dataentity.entity.DynamicObject;

public class MalNewOrderUtils {

    /**
     * 业务类型为货物类型（业务类型 isgoods 为是）
     */
    public static boolean checkIsGoodsBizType(DynamicObject businesstype) {
        return businesstype != null && businesstype.getBoolean("isgoods");
    }
}
