/*
 * Checks how the module receipt bill reacts when it is opened and edited. Each test seeds Store
 * with bills and their material rows, opens one through Host.openBill, and drives field edits or
 * toolbar clicks on the returned View. It then reads back model values, enabled flags, tips or
 * stored rows. The bill, row and qty helpers build single-row bills and read row-0 quantities, and
 * data() resets Store before every test.
 */
package kd.scm.scp.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import hoststub.Host;
import hoststub.Store;
import hoststub.View;

class ScpModuleReceiptEditTest {

    /**
     * Set again by data() before each test, so each test gets its own org and its own unit rows.
     */
    private DynamicObject org;
    private DynamicObject pcs;

    @BeforeEach
    void data() {
        // Clearing first keeps rows from earlier tests out of the lookups, such as material
        // inventory info or unit conversions.
        Store.clear();
        org = Store.add("bos_org", "name", "org");
        pcs = Store.add("bd_measureunits", "name", "pcs");
    }

    /**
     * Always builds a single-row bill with srctype "1" and returns its pk, which is what
     * Host.openBill takes; only the receipt type and bill status vary.
     */
    private Object bill(String receipttype, String status, Map<String, Object> row) {
        return Store.add("scp_modulereceipt", "receipttype", receipttype, "srctype", "1", "org", org,
                "billstatus", status, "materialentry", List.of(row)).getPkValue();
    }

    /**
     * The base unit is always pcs, and the base quantity is copied from the delivery quantity, so
     * the two only agree when unit is also pcs; the conversion test passes 0 so nothing is
     * precomputed.
     */
    private Map<String, Object> row(Object material, Object unit, int delivery) {
        return Map.of("material", material, "unit", unit, "basicunit", pcs,
                "deliveryqty", new BigDecimal(delivery), "deliverybasicqty", new BigDecimal(delivery));
    }

    /**
     * Reads row 0 only; intValueExact throws if the value has a fraction, so a result such as 7.5
     * fails the test instead of being truncated.
     */
    private static int qty(View view, String field) {
        return ((BigDecimal) view.getModel().getValue(field, 0)).intValueExact();
    }

    @Test
    void receiptFollowsDeliveryAndLotsFollowInventoryInfo() {
        DynamicObject m1 = Store.add("bd_material", "name", "m1");
        DynamicObject m2 = Store.add("bd_material", "name", "m2");
        // m1 has lot tracking on, m2 has it off, and the third material has no inventory info; the
        // checks below expect suplot to be editable only on row 0.
        Store.add("bd_materialinventoryinfo", "materialid", m1, "createorg", org, "enablelot", true);
        Store.add("bd_materialinventoryinfo", "materialid", m2, "createorg", org, "enablelot", false);
        View view = Host.openBill("scp_modulereceipt", Store.add("scp_modulereceipt", "receipttype", "0", "srctype", "1",
                "org", org, "materialentry", List.of(row(m1, pcs, 10), row(m2, pcs, 10), row(Store.add("bd_material"), pcs, 10)))
                .getPkValue());
        assertTrue(view.isEnabled("suplot", 0));
        assertFalse(view.isEnabled("suplot", 1));
        assertFalse(view.isEnabled("suplot", 2));
        // Receiving 7 of a delivery of 10 gives a base quantity of 7, since pcs converts to pcs,
        // and a difference of 10 - 7 = 3 in both units.
        view.setValue("receiptqty", new BigDecimal(7), 0);
        assertEquals(7, qty(view, "receiptbasicqty"));
        assertEquals(3, qty(view, "diffqty"));
        assertEquals(3, qty(view, "diffbasicqty"));

        // another receipt type: every lot locked, no limit, no difference
        view = Host.openBill("scp_modulereceipt", bill("1", "A", row(m1, pcs, 10)));
        assertFalse(view.isEnabled("suplot", 0));
        view.setValue("receiptqty", new BigDecimal(12), 0);
        assertEquals(12, qty(view, "receiptbasicqty"));
        assertEquals(0, qty(view, "diffqty"));
    }

    @Test
    void receiptAboveDeliveryIsRefused() {
        // A first valid value of 5 is set so the refused value has something to revert to.
        View view = Host.openBill("scp_modulereceipt", bill("0", "A", row(Store.add("bd_material"), pcs, 10)));
        view.setValue("receiptqty", new BigDecimal(5), 0);
        // 12 is above the delivery of 10, so it is refused with a tip, the field keeps 5, and the
        // difference stays at 10 - 5 = 5.
        view.setValue("receiptqty", new BigDecimal(12), 0);
        assertEquals(List.of("组件发货通知确认收货数量不能大于确认发货数量。"), view.tips);
        assertEquals(5, qty(view, "receiptqty"));
        assertEquals(5, qty(view, "diffqty"));
    }

    @Test
    void baseQuantitiesConvertByUnit() {
        DynamicObject m = Store.add("bd_material", "name", "m");
        DynamicObject box = Store.add("bd_measureunits", "name", "box");
        // One box converts to 12 / 1 = 12 pcs for material m, so base quantities are derived
        // through this conversion row.
        Store.add("bd_measureunitconv", "material", m, "srcunit", box, "desunit", pcs,
                "numerator", new BigDecimal(12), "denominator", BigDecimal.ONE);
        View view = Host.openBill("scp_modulereceipt", bill("0", "A", row(m, box, 0)));
        // A delivery of 2 boxes gives 2 × 12 = 24 pcs; row() passed 0, so the 24 can only come
        // from the edit.
        view.setValue("deliveryqty", new BigDecimal(2), 0);
        assertEquals(24, qty(view, "deliverybasicqty"));
        // A receipt of 1 box gives 12 pcs, a difference of 2 - 1 = 1 box, and 24 - 12 = 12 pcs.
        view.setValue("receiptqty", BigDecimal.ONE, 0);
        assertEquals(12, qty(view, "receiptbasicqty"));
        assertEquals(1, qty(view, "diffqty"));
        assertEquals(12, qty(view, "diffbasicqty"));
    }

    @Test
    void revokeUnauditsThenUnsubmits() {
        // The bill starts at status C; the first revoke runs unaudit, the second runs unsubmit,
        // and the stored status ends at A.
        Object bill = bill("0", "C", row(Store.add("bd_material"), pcs, 1));
        View view = Host.openBill("scp_modulereceipt", bill);
        view.clickItem("bar_revoke");
        view.clickItem("bar_revoke");
        assertEquals(List.of("unaudit", "unsubmit"), view.invokedOperations);
        assertEquals("A", Store.rows("scp_modulereceipt").get(bill).getString("billstatus"));
    }
}
