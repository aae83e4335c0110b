/*
 * Recalculates a price and tax entry row after one field changes. The changed field fixes the
 * price or the amount, and the rest of the chain is derived from qty, tax rate and discount.
 * Results go straight onto the row, mirrored into actcheck fields when the row has them, and then
 * ExchrateUtil fills in the local-currency values.
 */
package kd.scm.common.util.calmodel;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.scm.common.util.ExchrateUtil;

// Row chain: amount = qty x price - discount, tax = amount x tax rate, tax amount = amount + tax.
// Discount type A: dctrate is a percentage of qty x price; B: dctrate is a discount per unit; other: none.
public class PriceTaxCalModel implements ICalModel {

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    @Override
    public void proChanged(IDataModel model, String entryKey, String field, String suffix, int row) {
        DynamicObject r = model.getEntryRowEntity(entryKey, row);
        // A field named actcheck plus a kind gives the kind after the prefix; any other field
        // drops the suffix, so price1 with suffix 1 gives price.
        String kind = field.startsWith("actcheck") ? field.substring(8) : field.substring(0, field.length() - suffix.length());
        BigDecimal qty = num(r, "qty" + suffix);
        // The tax rate is a percentage: 13 becomes 0.13, so rate1 is 1.13.
        BigDecimal rate = num(r, "taxrate" + suffix).divide(HUNDRED);
        BigDecimal rate1 = BigDecimal.ONE.add(rate);
        String type = r.getString("discounttype" + suffix);
        BigDecimal dct = num(r, "dctrate" + suffix);
        // When the row has an actcheckprice field, its value wins over the suffixed price.
        BigDecimal price = get(r, "price", suffix);
        BigDecimal amount = null;
        BigDecimal taxAmount = null;
        switch (kind) {
            case "qty":
                break;
            case "price":
                price = num(r, field);
                break;
            case "taxprice":
                // A tax-inclusive price of 113 at 13% gives price 113 / 1.13 = 100.000000.
                price = num(r, field).divide(rate1, 6, RoundingMode.HALF_UP);
                break;
            case "amount":
                amount = num(r, field);
                break;
            case "taxamount":
                taxAmount = num(r, field);
                // The typed tax amount is kept: 1130 at 13% gives amount 1000.00, and later tax
                // 130.00 by subtraction.
                amount = taxAmount.divide(rate1, 2, RoundingMode.HALF_UP);
                break;
            default:
                // Any other field leaves the row untouched.
                return;
        }
        // For qty 10 and price 100, type A with dctrate 5 gives 1000 - 50 = 950.00, and type B
        // with dctrate 2 gives 980.00.
        BigDecimal calAmount = qty.multiply(price).subtract(discount(type, dct, qty, price)).setScale(2, RoundingMode.HALF_UP);
        if (amount == null) {
            amount = calAmount;
        } else if (amount.compareTo(calAmount) != 0 && qty.signum() != 0) {
            // a changed amount gives back the price
            BigDecimal net = amount.divide(qty, 10, RoundingMode.HALF_UP);
            if ("A".equals(type) && dct.compareTo(HUNDRED) < 0) {
                net = net.multiply(HUNDRED).divide(HUNDRED.subtract(dct), 10, RoundingMode.HALF_UP);
            } else if ("B".equals(type)) {
                net = net.add(dct);
            }
            price = net.setScale(6, RoundingMode.HALF_UP);
        }
        // Tax comes from the amount unless a tax amount was typed, in which case amount plus tax
        // stays equal to the typed value.
        BigDecimal tax = taxAmount == null ? amount.multiply(rate).setScale(2, RoundingMode.HALF_UP) : taxAmount.subtract(amount);
        // written on the row itself: no change events, and the entry's current row stays where it is
        set(r, "price", suffix, price.setScale(6, RoundingMode.HALF_UP));
        set(r, "taxprice", suffix, "taxprice".equals(kind) ? num(r, field) : price.multiply(rate1).setScale(6, RoundingMode.HALF_UP));
        set(r, "amount", suffix, amount);
        set(r, "taxamount", suffix, amount.add(tax));
        r.set("tax" + suffix, tax);
        // The discount is recomputed from the final price, so it agrees with the price written
        // above.
        r.set("dctamount" + suffix, discount(type, dct, qty, price).setScale(2, RoundingMode.HALF_UP));
        // Rows without their own entryexchrate use the parent bill's exchrate; a missing or zero
        // rate counts as 1.
        ExchrateUtil.setLocalPrice(r, suffix, "", !r.containsProperty("entryexchrate"));
    }

    private static BigDecimal discount(String type, BigDecimal dct, BigDecimal qty, BigDecimal price) {
        if ("A".equals(type)) {
            return qty.multiply(price).multiply(dct).divide(HUNDRED);
        }
        return "B".equals(type) ? qty.multiply(dct) : BigDecimal.ZERO;
    }

    private static BigDecimal get(DynamicObject r, String kind, String suffix) {
        return r.containsProperty("actcheck" + kind) ? num(r, "actcheck" + kind) : num(r, kind + suffix);
    }

    private static void set(DynamicObject r, String kind, String suffix, BigDecimal v) {
        r.set(kind + suffix, v);
        if (r.containsProperty("actcheck" + kind)) {
            r.set("actcheck" + kind, v);
        }
    }

    private static BigDecimal num(DynamicObject r, String field) {
        BigDecimal v = r.getBigDecimal(field);
        return v == null ? BigDecimal.ZERO : v;
    }
}
