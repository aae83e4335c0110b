/*
 * Holds the business type ids that the reconciliation filters treat as VMI and reverse VMI.
 */
package kd.scm.common.constant;

public final class InitDataConstant {
    public static final long BUSINESSTYPE_VMI_ID = 688852433954466816L;
    public static final long BUSINESSTYPE_REVMI_ID = 691915699186345984L;

    private InitDataConstant() {
    }
}
