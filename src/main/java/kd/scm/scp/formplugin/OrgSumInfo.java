/*
 * Holds an organization and its running tax-included total. The total starts at zero and never
 * becomes null, because setSumTaxAmount treats null as zero and addSumTaxAmount ignores null
 * amounts.
 */
package kd.scm.scp.formplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 对账中心左侧组织合计
 */
public class OrgSumInfo {
    private DynamicObject org;
    private BigDecimal sumTaxAmount = BigDecimal.ZERO;

    public DynamicObject getOrg() {
        return org;
    }

    public void setOrg(DynamicObject org) {
        this.org = org;
    }

    public BigDecimal getSumTaxAmount() {
        return sumTaxAmount;
    }

    public void setSumTaxAmount(BigDecimal sumTaxAmount) {
        this.sumTaxAmount = sumTaxAmount == null ? BigDecimal.ZERO : sumTaxAmount;
    }

    public void addSumTaxAmount(BigDecimal amount) {
        if (amount != null) {
            sumTaxAmount = sumTaxAmount.add(amount);
        }
    }
}
