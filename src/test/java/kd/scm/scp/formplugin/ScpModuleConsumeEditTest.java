/*
 * Exercises the component consumption bill against one order row with three components. bill()
 * saves consumption bills linked to that row and its components. The tests submit, answer
 * confirmations, edit quantities and revoke through the host stub, then read the stored bills
 * back. Each test starts with two audited bills already recorded against the order.
 */
package kd.scm.scp.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import hoststub.Host;
import hoststub.Store;
import hoststub.View;

class ScpModuleConsumeEditTest {

    private DynamicObject order;
    private DynamicObjectCollection comps;

    // components c1 (10, over-issue control B; 4 - 1 consumed), c2 (5, no control), c3 (8, backflushed)
    @BeforeEach
    void data() {
        Store.clear();
        order = BusinessDataServiceHelper.newDynamicObject("scp_order");
        DynamicObject row = order.getDynamicObjectCollection("materialentry").addNew();
        comps = row.getDynamicObjectCollection("subentryentity");
        comp(10, "A", "B");
        comp(5, "A", "A");
        comp(8, "B", "B");
        SaveServiceHelper.save(new DynamicObject[]{order});
        bill("C", "0", 4, 0, 0);
        bill("C", "2", -1, 0, 0);
    }

    private void comp(int qty, String backflush, String control) {
        // Each component carries its order quantity, backflush flag and over-issue control, and
        // bill() copies the flags onto every consumption line.
        DynamicObject c = comps.addNew();
        c.set("subqty", new BigDecimal(qty));
        c.set("isbackflush", backflush);
        c.set("overissuecontrl", control);
    }

    // consumption bill of the order row with the given quantities of c1, c2, c3
    private Object bill(String status, String type, int... qtys) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("scp_moduleconsume");
        bill.set("billstatus", status);
        bill.set("consumetype", type);
        DynamicObject row = bill.getDynamicObjectCollection("materialentry").addNew();
        row.set("srcbillid", order.getPkValue());
        row.set("srcbillentryid", order.getDynamicObjectCollection("materialentry").get(0).getPkValue());
        for (int i = 0; i < qtys.length; i++) {
            DynamicObject sub = row.getDynamicObjectCollection("subentryentity").addNew();
            // Copying the flags from the matching order component keeps each line's control
            // settings equal to the order's; subsrcbillentryid ties line i to component i, and the
            // quantity and base quantity are set alike.
            for (String f : new String[]{"isbackflush", "overissuecontrl"}) {
                sub.set(f, comps.get(i).get(f));
            }
            sub.set("subsrcbillentryid", comps.get(i).getPkValue());
            sub.set("subcurrconqty", new BigDecimal(qtys[i]));
            sub.set("subcurrconbaseqty", new BigDecimal(qtys[i]));
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill.getPkValue();
    }

    private static DynamicObject stored(Object pk) {
        return Store.rows("scp_moduleconsume").get(pk);
    }

    private static int sub(DynamicObject bill, int i) {
        // intValueExact fails the test if a quantity has a fractional part.
        return bill.getDynamicObjectCollection("materialentry").get(0).getDynamicObjectCollection("subentryentity")
                .get(i).getBigDecimal("subcurrconqty").intValueExact();
    }

    @Test
    void overConsumptionAsksAndYesCreatesOverBill() {
        // Only c1 counts as over-consumed: 9 exceeds the 10 − 3 = 7 left, while c2 has no control
        // and c3 is backflushed, so submit stops at a confirmation and the bill stays saved.
        Object bill = bill("A", "0", 9, 9, 20);
        View view = Host.openBill("scp_moduleconsume", bill);
        assertFalse(view.invokeOperation("submit").isSuccess());
        assertEquals(List.of("存在超耗的组件，是否需要生成超耗单？"), view.confirms);
        assertEquals("A", stored(bill).getString("billstatus"));

        // Yes cuts c1 to 7, submits the bill, and creates a saved over bill (consumetype "1")
        // holding only c1's excess of 9 − 7 = 2.
        view.answer(MessageBoxResult.Yes);
        DynamicObject done = stored(bill);
        assertEquals("B", done.getString("billstatus"));
        assertEquals(List.of(7, 9, 20), List.of(sub(done, 0), sub(done, 1), sub(done, 2)));
        DynamicObject over = Store.rows("scp_moduleconsume").values().stream()
                .filter(b -> "1".equals(b.getString("consumetype"))).findFirst().get();
        assertEquals("A", over.getString("billstatus"));
        DynamicObjectCollection subs = over.getDynamicObjectCollection("materialentry").get(0)
                .getDynamicObjectCollection("subentryentity");
        assertEquals(1, subs.size());
        assertEquals(comps.get(0).getPkValue(), subs.get(0).get("subsrcbillentryid"));
        assertEquals(2, sub(over, 0));

        // within the order quantity (only audited bills count as consumed): submitted at once
        Object next = bill("A", "0", 7, 9, 20);
        // c1 at 7 plus the 3 consumed gives 10, within its order quantity.
        assertTrue(Host.openBill("scp_moduleconsume", next).invokeOperation("submit").isSuccess());
        assertEquals("B", stored(next).getString("billstatus"));

        // a bill already submitted: the new submit is refused, so no over bill is pushed
        View again = Host.openBill("scp_moduleconsume", bill("B", "0", 9, 9, 20));
        again.invokeOperation("submit");
        again.answer(MessageBoxResult.Yes);
        assertEquals(1, Store.rows("scp_moduleconsume").values().stream()
                .filter(b -> "1".equals(b.getString("consumetype"))).count());
    }

    @Test
    void returnShowsPositiveAndIsLimitedToConsumed() {
        // A return (consumetype "2") stores negative quantities; a second material row of −4
        // without source links is added directly, and both rows open with the sign flipped, as 2
        // and 4.
        Object two = bill("A", "2", -2);
        DynamicObject stored = stored(two);
        stored.getDynamicObjectCollection("materialentry").addNew().getDynamicObjectCollection("subentryentity")
                .addNew().set("subcurrconqty", new BigDecimal(-4));
        SaveServiceHelper.save(new DynamicObject[]{stored});
        DynamicObjectCollection rows = Host.openBill("scp_moduleconsume", two).getModel().getEntryEntity("materialentry");
        assertEquals(List.of(2, 4), List.of(rows.get(0).getDynamicObjectCollection("subentryentity").get(0)
                .getBigDecimal("subcurrconqty").intValueExact(), rows.get(1).getDynamicObjectCollection("subentryentity")
                .get(0).getBigDecimal("subcurrconqty").intValueExact()));

        View view = Host.openBill("scp_moduleconsume", bill("A", "2", -2));
        assertEquals(new BigDecimal(2), view.getModel().getValue("subcurrconqty", 0));
        // Consumed c1 is 4 − 1 = 3 from the audited bills, so a return of 5 is refused with a tip
        // and the field keeps 2, while 3 is accepted and the base quantity follows it.
        view.setValue("subcurrconqty", new BigDecimal(5), 0);
        assertEquals(List.of("组件短耗退回本次消耗数量不能大于已消耗数量。"), view.tips);
        assertEquals(new BigDecimal(2), view.getModel().getValue("subcurrconqty", 0));
        view.setValue("subcurrconqty", new BigDecimal(3), 0);
        assertEquals(new BigDecimal(3), view.getModel().getValue("subcurrconbaseqty", 0));
    }

    @Test
    void revokeUnsubmits() {
        // Revoke takes a submitted bill (B) back to saved (A).
        Object bill = bill("B", "0", 1);
        Host.openBill("scp_moduleconsume", bill).clickItem("bar_revoke");
        assertEquals("A", stored(bill).getString("billstatus"));
    }
}
