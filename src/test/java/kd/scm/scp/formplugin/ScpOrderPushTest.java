/*
 * Checks the order's downstream operations: delivery push and its draft check, row eligibility,
 * batch push for the current user's supplier, component consume reports, track-down and acceptance
 * push. Orders come from ScpOrderEditTest's order() helper. Downstream bills are seeded by bill(),
 * whose single row links back to an order row through srcbillid and srcentryid. pkOf turns a shown
 * bill or list form into the pk or pks it would display, so the two kinds of opening can be
 * compared as strings.
 */
package kd.scm.scp.formplugin;

import static kd.scm.scp.formplugin.ScpOrderEditTest.open;
import static kd.scm.scp.formplugin.ScpOrderEditTest.order;
import static kd.scm.scp.formplugin.ScpOrderEditTest.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import hoststub.Store;
import hoststub.View;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ScpOrderPushTest {

    /**
     * Only Store is cleared; nothing here uses JointSystem.
     */
    @BeforeEach
    void clear() {
        Store.clear();
    }

    /**
     * row is the index of the order row that the new bill's single entry links to; billno is what
     * the push messages list.
     */
    private static DynamicObject bill(String entity, String billno, String status, DynamicObject order, int row) {
        return Store.add(entity, "billno", billno, "billstatus", status, "materialentry", List.of(Map.of("srcbillid", order.getPkValue(),
                "srcentryid", order.getDynamicObjectCollection("materialentry").get(row).getPkValue())));
    }

    /**
     * A bill form gives its pk as a string; a list form runs its QFilters against Store and gives
     * the pk list's toString, such as "[3, 5]"; any other type throws ClassCastException.
     */
    private static String pkOf(Object shown) {
        return shown instanceof BillShowParameter ? String.valueOf(((BillShowParameter) shown).getPkId())
                : Store.find(((ListShowParameter) shown).getBillFormId(), ((ListShowParameter) shown).getListFilterParameter()
                .getQFilters().toArray(new QFilter[0])).stream().map(DynamicObject::getPkValue).toList().toString();
    }

    @Test
    void pushWithDraftDeliveriesAsksAndOpensThem() {
        DynamicObject order = order("A", "A", new int[]{10, 0, 0}, new int[]{4, 0, 0});
        // FH-1 is a draft (status A) linked to row 0; the push stops at a confirmation that names
        // it.
        DynamicObject one = bill("scp_saloutstock", "FH-1", "A", order, 0);
        View v = open(order);
        v.clickItem("bar_push");
        View confirm = v.child();
        assertEquals("订单行已有未提交的发货单：FH-1，是否查看？", confirm.getModel().getValue("message"));
        // OK on a single draft opens that bill; cfmstatus staying A shows the push itself did not
        // run.
        confirm.clickItem("btnok");
        assertEquals("scp_saloutstock", v.shownForms.get(1).getFormId());
        assertEquals(String.valueOf(one.getPkValue()), pkOf(v.shownForms.get(1)));
        assertEquals("A", stored(order).getString("cfmstatus"));

        DynamicObject two = bill("scp_saloutstock", "FH-2", "A", order, 1);
        // FH-3 has status B, so it is left out of the list of drafts.
        bill("scp_saloutstock", "FH-3", "B", order, 1);
        v.clickItem("bar_push2");
        confirm = v.child();
        assertEquals("订单行已有未提交的发货单：FH-1、FH-2，是否查看？", confirm.getModel().getValue("message"));
        // Cancel opens nothing more, so three forms remain: two confirmations and the bill.
        confirm.clickItem("btncancel");
        assertEquals(3, v.shownForms.size());
        v.child().clickItem("btnok");
        // With two drafts, a list filtered to both pks is opened instead of one bill.
        assertEquals("scp_saloutstock", ((ListShowParameter) v.shownForms.get(3)).getBillFormId());
        assertEquals(List.of(one.getPkValue(), two.getPkValue()).toString(), pkOf(v.shownForms.get(3)));
    }

    @Test
    void pushChecksTheSelectedRows() {
        // Row 1 is fully shipped (10 of 10), row 2 has 6 - 2 = 4 left, and the added row 3 has
        // entrystatus B; the tip names rows 1 and 3 as billno-sequence.
        DynamicObject order = order("A", "A", new int[]{10, 10, 0}, new int[]{6, 2, 0});
        order.getDynamicObjectCollection("materialentry").addNew().set("entrystatus", "B");
        SaveServiceHelper.save(new DynamicObject[]{order});
        View v = open(order);
        v.clickItem("bar_push");
        String no = order.getString("billno");
        assertEquals(List.of("订单行" + no + "-1、" + no + "-3已关闭或无可发货数量，不能发货。"), v.tips);
        assertEquals("A", stored(order).getString("cfmstatus"));

        // With only the second row selected, no new tip appears and the push goes ahead, storing
        // cfmstatus B.
        v.selectRows("materialentry", 1);
        v.clickItem("bar_push");
        assertEquals(1, v.tips.size());
        assertEquals("B", stored(order).getString("cfmstatus"));
    }

    @Test
    void pushOfAFullyReceivedOrderIsRefused() {
        // Every row has its full quantity received, so push is expected to fail as an operation.
        View v = open(order("A", "A", new int[]{8, 3, 8}, new int[]{2, 0, 2}));
        assertFalse(v.invokeOperation("push").isSuccess());
        assertEquals(List.of("订单已全部发货或者收货，不能再发货。"), v.tips);
    }

    @Test
    void batchPushCreatesDeliveriesForTheSuppliersConfirmedOrders() {
        // User 7 is linked to the partner, and through it to the supplier; batch push is expected
        // to cover only that supplier's orders with cfmstatus B that are not closed (D).
        RequestContext.get().setCurrUserId(7L);
        DynamicObject partner = Store.add("bd_bizpartner", "name", "P1");
        Store.add("bos_bizpartneruser", "bizpartner", partner, "user", 7L);
        DynamicObject supplier = Store.add("bd_supplier", "bizpartner", partner);
        DynamicObject first = order("B", "A", new int[]{10, 4, 0}, new int[]{5, 5, 0});
        DynamicObject second = order("B", "A", new int[]{3, 0, 0});
        DynamicObject unconfirmed = order("A", "A", new int[]{8, 0, 0});
        DynamicObject closed = order("B", "D", new int[]{8, 0, 0});
        DynamicObject foreign = order("B", "A", new int[]{8, 0, 0});
        for (DynamicObject o : new DynamicObject[]{first, second, unconfirmed, closed}) {
            o.set("supplier", supplier);
        }
        SaveServiceHelper.save(new DynamicObject[]{first, second, unconfirmed, closed, foreign});
        View v = open(unconfirmed);
        v.clickItem("bar_batchpush");
        // Although the button is clicked twice, only the two rows below are expected.
        v.clickItem("bar_batchpush");
        // Each delivery row becomes "source bill id:qty"; first gives 10 - 4 = 6, its row 2 has 5
        // - 5 = 0 left and makes nothing, and second gives 3.
        List<String> made = Store.rows("scp_saloutstock").values().stream().flatMap(b -> b.getDynamicObjectCollection("materialentry").stream())
                .map(r -> r.getLong("srcbillid") + ":" + r.getBigDecimal("qty")).toList();
        // The user id is reset before asserting, so a failing assertion does not leave user 7 set
        // for later tests.
        RequestContext.get().setCurrUserId(1L);
        assertEquals(List.of(first.getPkValue() + ":6", second.getPkValue() + ":3"), made);
    }

    @Test
    void componentReportOpensTheCreatedBill() {
        DynamicObject order = order("B", "A", new int[]{10, 0, 0}, new int[]{5, 0, 0});
        // Only row 1 has a component subentry, so reporting on the selected row 0 finds no
        // component.
        order.getDynamicObjectCollection("materialentry").get(1).getDynamicObjectCollection("subentryentity").addNew()
                .set("subqty", new BigDecimal("2"));
        SaveServiceHelper.save(new DynamicObject[]{order});
        View v = open(order);
        v.selectRows("materialentry", 0);
        v.invokeOperation("push2moduleconsumegeneral");
        assertEquals(List.of("无可组件消耗汇报/组件消耗退回的组件信息。"), v.messages);
        assertTrue(Store.rows("scp_moduleconsume").isEmpty());

        // With no row indexes, the short consume push is expected to create a bill with status A
        // and open it.
        v.selectRows("materialentry");
        v.invokeOperation("push2moduleconsumeshort");
        DynamicObject made = Store.rows("scp_moduleconsume").values().iterator().next();
        assertEquals("A", made.getString("billstatus"));
        assertEquals(String.valueOf(made.getPkValue()), pkOf(v.shownForms.get(0)));
    }

    @Test
    void componentReportGoesOnlyThroughTheConfiguredRule() {
        DynamicObject order = order("B", "A", new int[]{10, 0, 0});
        order.getDynamicObjectCollection("materialentry").get(0).getDynamicObjectCollection("subentryentity").addNew()
                .set("subqty", new BigDecimal("2"));
        SaveServiceHelper.save(new DynamicObject[]{order});
        // With these rule values, bar_moduleconsume creates one bill, while bar_moduleconsumeshort
        // creates and opens nothing.
        Store.add("scp_modulecosbillparam", "consumemomentbotp", "2000890605101873152", "shortconsumemomentbotp", "123");
        View v = open(order);
        v.clickItem("bar_moduleconsume");
        assertEquals(1, Store.rows("scp_moduleconsume").size());
        v.clickItem("bar_moduleconsumeshort");
        assertEquals(1, Store.rows("scp_moduleconsume").size());
        assertEquals(1, v.shownForms.size());
    }

    @Test
    void trackDownOpensDownstreamBills() {
        DynamicObject order = order("B", "A", new int[]{10, 0, 0}, new int[]{5, 0, 0});
        View v = open(order);
        // With nothing downstream, only a message is shown.
        v.invokeOperation("acceptapplytrackdown");
        assertEquals(List.of("该订单没有下游单据。"), v.messages);
        // A single acceptance apply linked to row 1 is opened as that bill.
        DynamicObject apply = bill("scp_acceptapply", "YS-1", "C", order, 1);
        v.invokeOperation("acceptapplytrackdown");
        assertEquals("scp_acceptapply", v.shownForms.get(0).getFormId());
        assertEquals(String.valueOf(apply.getPkValue()), pkOf(v.shownForms.get(0)));
        // Both delivery bills are listed whatever their status (C and A), at shownForms[1].
        DynamicObject a = bill("scp_saloutstock", "FH-1", "C", order, 0);
        DynamicObject b = bill("scp_saloutstock", "FH-2", "A", order, 1);
        v.invokeOperation("saltrackdown");
        assertEquals(List.of(a.getPkValue(), b.getPkValue()).toString(), pkOf(v.shownForms.get(1)));
    }

    @Test
    void acceptancePushConfirmsTheOrder() {
        DynamicObject order = order("A", "A", new int[]{1, 0, 0});
        // Acceptance push on an unconfirmed order stores cfmstatus B.
        open(order).invokeOperation("acceptapplypush");
        assertEquals("B", stored(order).getString("cfmstatus"));
    }
}
