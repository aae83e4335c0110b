/*
 * Defines which source bill types count as deductions, and checks each reconciliation bill so that
 * its deductions do not exceed its other amounts. validateDeduction reads the deduction set from
 * getDeductBill and gathers every failure into one builder.
 */
package kd.scm.common.checkmapping;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 对账单来源单据映射：抵扣单据（索赔单）及其校验
 */
public class PurCheckMappingUtils {
    public static Set<String> getDeductBill() {
        // A new set is built on every call, so a caller may change the returned set without
        // affecting other callers.
        Set<String> bills = new HashSet<>(2);
        bills.add("scp_claim");
        return bills;
    }

    // 抵扣金额不得超过入库价税合计（对账单价税合计不得小于0）
    public static StringBuilder validateDeduction(List<DynamicObject> checkBills, String entryKey, String suffix) {
        StringBuilder sb = new StringBuilder();
        Set<String> deductBills = getDeductBill();
        for (int i = 0; i < checkBills.size(); i++) {
            BigDecimal inAmount = BigDecimal.ZERO;
            BigDecimal deductAmount = BigDecimal.ZERO;
            for (DynamicObject entry : checkBills.get(i).getDynamicObjectCollection(entryKey)) {
                BigDecimal amount = entry.getBigDecimal("intaxamount" + suffix);
                amount = amount == null ? BigDecimal.ZERO : amount;
                if (deductBills.contains(entry.getString("srcbilltype" + suffix))) {
                    // Deduction lines add their absolute value, so a claim stored as -50 or as 50
                    // counts as 50; other lines keep their sign, so return lines lower inAmount.
                    deductAmount = deductAmount.add(amount.abs());
                } else {
                    inAmount = inAmount.add(amount);
                }
            }
            // Equal totals pass. For example, inbound 100 with deductions 120 adds a message
            // numbered i + 1. An empty builder means every bill passed.
            if (deductAmount.compareTo(inAmount) > 0) {
                sb.append(MessageFormat.format(ResManager.loadKDString("第{0}张对账单的抵扣金额{1}超过入库价税合计{2}，价税合计不得小于0。",
                    "PurCheckMappingUtils_0", "scm-scp-formplugin", new Object[0]), i + 1, deductAmount, inAmount));
            }
        }
        return sb;
    }
}
