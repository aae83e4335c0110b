/*
 * Invoice type code enum with one constant, whose getVal returns its stored code.
 */
package kd.scm.common.invcloud.enums;

public enum InvoiceTypeEnum {
    INVOICETYPE30("30");

    private final String val;

    InvoiceTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
