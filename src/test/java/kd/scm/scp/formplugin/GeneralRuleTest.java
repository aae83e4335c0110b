package kd.scm.scp.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import hoststub.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.util.CommonUtil;

class GeneralRuleTest {

    @Test
    void quantityConvertsByTheMaterialsUnitRates() {
        Store.clear();
        DynamicObject mat = Store.add("bd_material");
        DynamicObject box = Store.add("bd_measureunits");
        DynamicObject pcs = Store.add("bd_measureunits");
        DynamicObject kg = Store.add("bd_measureunits");
        Store.add("bd_measureunitconv", "material", mat, "srcunit", box, "desunit", pcs, "numerator", 12, "denominator", 1);
        BigDecimal two = new BigDecimal("2");
        assertEquals(0, new BigDecimal("24").compareTo(CommonUtil.getDesQtyConv(mat, box, two, pcs)));
        assertEquals(0, new BigDecimal("2").compareTo(CommonUtil.getDesQtyConv(mat, pcs, new BigDecimal("24"), box)));
        assertEquals(two, CommonUtil.getDesQtyConv(mat, box, two, box));
        assertEquals(two, CommonUtil.getDesQtyConv(null, box, two, null));
        assertNull(CommonUtil.getDesQtyConv(mat, box, two, kg));
        assertNull(CommonUtil.getDesQtyConv(Store.add("bd_material"), box, two, pcs));
    }
}
