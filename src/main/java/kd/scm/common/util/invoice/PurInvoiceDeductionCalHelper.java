package kd.scm.common.util.invoice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

public class PurInvoiceDeductionCalHelper {

    private static final String ENTRY = "entryentity1";

    // Rows from deduction bills (srcbilltype1) give their tax-included amount as a deduction, spread over the other
    // rows with a positive tax-included amount in proportion to it (the last one takes the rounding rest). Each row
    // gets deductamount and its values after deduction (the extra deduction is booked as discount), written on the
    // rows themselves so that no change events fire.
    public static void calDeduction(IDataModel model, Set<String> deductBills) {
        DynamicObjectCollection rows = model.getEntryEntity(ENTRY);
        // First pass. deduct is the sum of the absolute tax-included amounts of the deduction
        // rows. base is the sum of the positive other rows. last is the final positive row.
        BigDecimal deduct = BigDecimal.ZERO;
        BigDecimal base = BigDecimal.ZERO;
        int last = -1;
        for (int i = 0; i < rows.size(); i++) {
            BigDecimal taxAmount = num(rows.get(i), "actchecktaxamount");
            if (isDeduct(rows.get(i), deductBills)) {
                deduct = deduct.add(taxAmount.abs());
            } else if (taxAmount.signum() > 0) {
                base = base.add(taxAmount);
                last = i;
            }
        }
        // The last positive row takes whatever is left, so the shares add up exactly to deduct.
        // Example: 10.00 over three equal rows gives 3.33, 3.33 and 3.34.
        BigDecimal rest = deduct;
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject r = rows.get(i);
            boolean isDeduct = isDeduct(r, deductBills);
            // Deduction rows themselves end with zero amounts, type C, and zero rate and discount.
            BigDecimal taxAmount = isDeduct ? BigDecimal.ZERO : num(r, "actchecktaxamount");
            BigDecimal amount = isDeduct ? BigDecimal.ZERO : num(r, "actcheckamount");
            BigDecimal share = BigDecimal.ZERO;
            // Rows with a zero or negative amount get no share. With no positive row, nothing is
            // deducted.
            if (!isDeduct && taxAmount.signum() > 0 && base.signum() > 0) {
                share = i == last ? rest : deduct.multiply(taxAmount).divide(base, 2, RoundingMode.HALF_UP);
                rest = rest.subtract(share);
            }
            BigDecimal afterTaxAmount = taxAmount.subtract(share);
            BigDecimal afterAmount = amount;
            String type = isDeduct ? "C" : r.getString("discounttype1");
            BigDecimal dctRate = isDeduct ? BigDecimal.ZERO : num(r, "dctrate1");
            BigDecimal dctAmount = isDeduct ? BigDecimal.ZERO : num(r, "dctamount1");
            // Rows with no share keep their amount and their discount type, rate and amount.
            if (share.signum() != 0) {
                // taxrate1 is in percent. Example: 113.00 at 13 gives 100.00, and the tax is the
                // remaining 13.00.
                afterAmount = afterTaxAmount.divide(BigDecimal.ONE.add(num(r, "taxrate1").movePointLeft(2)), 2, RoundingMode.HALF_UP);
                dctAmount = dctAmount.add(amount.subtract(afterAmount));
                // a rate (%) of qty x price for type A, else a discount per unit (type B)
                type = "A".equals(type) ? "A" : "B";
                BigDecimal div = "A".equals(type) ? num(r, "qty1").multiply(num(r, "actcheckprice")).movePointLeft(2) : num(r, "qty1");
                // The rate is rebuilt from the total discount. Type A with 10 x 5.00 and a
                // discount of 5.00 gives 5.00 / 0.50 = 10 (%). Type B gives 0.5 per unit. A zero
                // divisor gives 0.
                dctRate = div.signum() == 0 ? BigDecimal.ZERO : dctAmount.divide(div, 6, RoundingMode.HALF_UP);
            }
            r.set("deductamount", share);
            r.set("afterdeductdiscounttype", type);
            r.set("afterdeductdctrate", dctRate);
            r.set("afterdeductdctamount", dctAmount);
            r.set("afterdeductamount", afterAmount);
            r.set("afterdeducttax", afterTaxAmount.subtract(afterAmount));
            r.set("afterdeducttaxamount", afterTaxAmount);
        }
    }

    private static boolean isDeduct(DynamicObject row, Set<String> deductBills) {
        return deductBills != null && deductBills.contains(row.getString("srcbilltype1"));
    }

    private static BigDecimal num(DynamicObject r, String field) {
        BigDecimal v = r.getBigDecimal(field);
        return v == null ? BigDecimal.ZERO : v;
    }
}
