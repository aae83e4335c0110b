/*
 * Bill status codes; SAVE maps to the stored code A.
 */
package kd.scm.scp.common.enums;

public enum BillStatus {
    SAVE("A");

    private final String val;

    BillStatus(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
