/*
 * Reconciliation result codes, each paired with a localized label.
 */
package kd.scm.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum CheckStatusEnum {
    /**
     * The labels are resolved once, when the enum class initializes, not on each getName call.
     */
    NODIFFERENCE("1", ResManager.loadKDString("无差异", "CheckStatusEnum_0", "scm-scp-formplugin", new Object[0])),
    DIFFERENCE("2", ResManager.loadKDString("有差异", "CheckStatusEnum_1", "scm-scp-formplugin", new Object[0]));

    private final String val;
    private final String name;

    CheckStatusEnum(String val, String name) {
        this.val = val;
        this.name = name;
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return name;
    }

    // Anything but the no-difference value counts as a difference.
    public static CheckStatusEnum fromVal(String val) {
        // A null argument returns DIFFERENCE without an exception, since equals is called on the
        // constant's own value.
        return NODIFFERENCE.val.equals(val) ? NODIFFERENCE : DIFFERENCE;
    }
}
