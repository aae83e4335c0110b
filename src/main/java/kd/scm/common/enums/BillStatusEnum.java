/*
 * Bill status codes; AUDIT's value C is the status the reconciliation query requires.
 */
package kd.scm.common.enums;

public enum BillStatusEnum {
    SAVE("A"), AUDIT("C");

    private final String val;

    BillStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
