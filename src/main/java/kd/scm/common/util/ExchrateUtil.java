package kd.scm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

public class ExchrateUtil {

    /**
     * Converted prices get scale 6 and amounts scale 2.
     */
    private static final String[] KINDS = { "price", "taxprice", "amount", "taxamount" };

    // Local prices of row rowIndex of entry "entryentity" + entrySuffix, at the bill's exchange rate.
    public static void setLocalPrice(DynamicObject bill, int rowIndex, String entrySuffix, String suffix) {
        // Uses the header rate, with no source prefix. rowIndex must lie inside the entry.
        DynamicObject row = bill.getDynamicObjectCollection("entryentity" + entrySuffix).get(rowIndex);
        setLocalPrice(row, suffix, "", true);
    }

    // local<kind><suffix> = <prefix><kind><suffix> x rate; the rate is the header's "exchrate" when headRate,
    // else the row's "entryexchrate"; no rate counts as 1.
    public static void setLocalPrice(DynamicObject row, String suffix, String prefix, boolean headRate) {
        DynamicObject owner = headRate ? (DynamicObject) row.getParent() : row;
        BigDecimal rate = owner == null ? null : owner.getBigDecimal(headRate ? "exchrate" : "entryexchrate");
        // Zero also counts as 1, so an unset rate never zeroes local values. Example: price 10.5
        // at rate 7.2 gives localprice 75.600000.
        if (rate == null || rate.signum() == 0) {
            rate = BigDecimal.ONE;
        }
        for (String kind : KINDS) {
            BigDecimal v = row.getBigDecimal(prefix + kind + suffix);
            // A missing source value is written as zero.
            row.set("local" + kind + suffix, v == null ? BigDecimal.ZERO
                    : v.multiply(rate).setScale(kind.endsWith("price") ? 6 : 2, RoundingMode.HALF_UP));
        }
    }
}
