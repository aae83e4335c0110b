/*
 * Value helpers: quantity conversion through bd_measureunitconv, lenient BigDecimal parsing, and
 * conversions between strings and arrays.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CommonUtil {

    /**
     * 按物料的计量单位换算率（bd_measureunitconv：material、srcunit、desunit、numerator、denominator）换算数量；
     * 目标单位为空或与源单位相同则原样返回，找不到换算率返回 null
     */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal qty,
            DynamicObject destUnit) {
        // A null quantity is also returned as it is, so null input gives null back.
        if (qty == null || destUnit == null || srcUnit == null
                || destUnit.getPkValue().equals(srcUnit.getPkValue())) {
            return qty;
        }
        // For example, a box-to-piece row with numerator 12 and denominator 1 turns 2 boxes into
        // 24 pieces. If only a piece-to-box row with numerator 1 and denominator 12 exists, the
        // ratio is inverted: 2 * 12 / 1 = 24.
        DynamicObject conv = loadConv(material, srcUnit, destUnit);
        if (conv != null) {
            // DECIMAL64 keeps 16 significant digits, so 1/3 gives 0.3333333333333333 instead of
            // throwing on a non-terminating result.
            return qty.multiply(conv.getBigDecimal("numerator")).divide(conv.getBigDecimal("denominator"),
                    MathContext.DECIMAL64);
        }
        conv = loadConv(material, destUnit, srcUnit);
        if (conv != null) {
            return qty.multiply(conv.getBigDecimal("denominator")).divide(conv.getBigDecimal("numerator"),
                    MathContext.DECIMAL64);
        }
        return null;
    }

    private static DynamicObject loadConv(DynamicObject material, DynamicObject srcUnit, DynamicObject destUnit) {
        QFilter filter = new QFilter("srcunit.id", "=", srcUnit.getPkValue()).and("desunit.id", "=", destUnit.getPkValue());
        if (material != null) {
            filter.and("material.id", "=", material.getPkValue());
        }
        DynamicObject[] convs = BusinessDataServiceHelper.load("bd_measureunitconv", "numerator,denominator",
                new QFilter[]{filter});
        // When several rows match, convs[0] is used.
        return convs.length == 0 ? null : convs[0];
    }

    public static BigDecimal getBigDecimalPro(Object value) {
        // Blank or null input gives zero, and non-numeric text throws NumberFormatException.
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(value.toString().trim());
    }

    public static Object[] str2objs(String s, String sep) {
        // The separator is quoted, so "|" or "." split literally, and split drops trailing empty
        // parts.
        return s.split(Pattern.quote(sep));
    }

    public static String objs2str(Object[] objs) {
        // null elements become the text "null".
        return Arrays.stream(objs).map(String::valueOf).collect(Collectors.joining(","));
    }

    public static int[] list2Array(List<Integer> list) {
        return list.stream().mapToInt(Integer::intValue).toArray();
    }
}
