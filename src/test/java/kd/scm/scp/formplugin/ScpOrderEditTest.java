/*
 * Checks the supplier order bill's edit behaviour. It covers toolbar state by confirm status,
 * execution-progress mode, confirm and reject clicks, refusal of closed orders, attachment sync
 * with the integrated system, and starting a change order. Orders are built and saved by order(),
 * opened by pk through Host, and read back from Store by stored(). Store and JointSystem both hold
 * static data, so both are cleared before each test. ScpOrderPushTest imports order, stored and
 * open, so changes to their signatures affect it too.
 */
package kd.scm.scp.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import hoststub.Host;
import hoststub.JointSystem;
import hoststub.Store;
import hoststub.View;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ScpOrderEditTest {

    @BeforeEach
    void clear() {
        Store.clear();
        JointSystem.clear();
    }

    /** An order; each row is {qty, shipped, received}. */
    static DynamicObject order(String cfm, String status, int[]... rows) {
        // Each int[] needs at least three entries, or indexing throws
        // ArrayIndexOutOfBoundsException; passing no arrays gives an order with no material rows,
        // as the upload layout case uses.
        DynamicObject order = Store.add("scp_order", "cfmstatus", cfm, "billstatus", status);
        for (int[] r : rows) {
            DynamicObject row = order.getDynamicObjectCollection("materialentry").addNew();
            row.set("qty", BigDecimal.valueOf(r[0]));
            row.set("sumoutqty", BigDecimal.valueOf(r[1]));
            row.set("sumreceiptqty", BigDecimal.valueOf(r[2]));
        }
        // Saving puts the rows into Store, where Host reads them by pk; tests that change the
        // order afterwards save it again before opening it.
        SaveServiceHelper.save(new DynamicObject[]{order});
        return order;
    }

    /**
     * Reads the order back from Store's scp_order rows by pk; the assertions use this to see what
     * a click wrote.
     */
    static DynamicObject stored(DynamicObject order) {
        return Store.rows("scp_order").get(order.getPkValue());
    }

    static View open(DynamicObject order) {
        return Host.openBill("scp_order", order.getPkValue());
    }

    /**
     * Joins the enabled flags of confirm, reject and unconfirm in that order; for example
     * "true,true,false" means only unconfirm is disabled.
     */
    static String bars(View v) {
        return v.isEnabled("bar_confirm") + "," + v.isEnabled("bar_reject") + "," + v.isEnabled("bar_unconfirm");
    }

    @Test
    void openShowsButtonsByConfirmStatus() {
        // cfmstatus A enables confirm and reject, B enables only unconfirm, and C enables none of
        // the three.
        assertEquals("true,true,false", bars(open(order("A", "A", new int[]{10, 0, 0}))));
        assertEquals("false,false,true", bars(open(order("B", "A", new int[]{10, 0, 0}))));
        assertEquals("false,false,false", bars(open(order("C", "A", new int[]{10, 0, 0}))));
    }

    @Test
    void promiseDayIsEditableOnlyWhileUnconfirmed() {
        assertTrue(open(order("A", "A", new int[]{10, 0, 0})).isEnabled("promiseday"));
        assertFalse(open(order("B", "A", new int[]{10, 0, 0})).isEnabled("promiseday"));
        assertFalse(open(order("C", "A", new int[]{10, 0, 0})).isEnabled("promiseday"));
    }

    @Test
    void openSetsMaterialScalePushButtonsAndUploadLayout() {
        // The business type, currency precision, log status, acceptance line type and CQSCM api
        // config set up here are what the assertions after open() depend on.
        DynamicObject goods = Store.add("bd_biztype", "isgoods", true);
        DynamicObject order = order("A", "A", new int[]{5, 0, 0});
        order.set("businesstype", goods);
        order.set("curr", Store.add("bd_currency", "priceprecision", 2));
        order.set("logstatus", "B");
        order.getDynamicObjectCollection("materialentry").get(0).set("linetype", Store.add("bd_linetype", "isacceptance", true));
        SaveServiceHelper.save(new DynamicObject[]{order});
        Store.add("scm_apiconfig", "type", "CQSCM");
        View v = open(order);
        assertFalse(v.mustInput.get("material"));
        // Each recorded control call is an array, and arrays compare by identity; converting them
        // to lists lets contains match by value.
        List<List<Object>> calls = v.controlMethods.stream().map(Arrays::asList).toList();
        // The discount-rate column's scale is expected to follow the currency's priceprecision of
        // 2.
        assertTrue(calls.contains(List.of("materialentry", "setColEditorProp", "dctrate", "sc", 2)));
        assertTrue(calls.contains(List.of("tabap", "activeTab", "b")));
        assertFalse(v.isVisible("bar_push"));
        assertTrue(v.isVisible("bar_acceptapply"));
        assertTrue(v.collapsed.get("fs_attachment"));

        // Opening with the uploadfile parameter, on an order with no rows, is expected to make
        // material mandatory, collapse the base info and expand the attachments.
        View upload = Host.openBill("scp_order", order("A", "A").getPkValue(), Map.of("uploadfile", "1"));
        assertTrue(upload.mustInput.get("material"));
        assertTrue(upload.collapsed.get("pl_baseinfo"));
        assertFalse(upload.collapsed.get("fs_attachment"));
        assertFalse(upload.isVisible("bar_acceptapply"));
    }

    @Test
    void execProgressEditsEligibleRowsUntilSaved() {
        // Of the three rows, row 0 has entrystatus B and row 2 has rowlogstatus C, which leaves
        // row 1 as the only row expected to get an editable executeschedule.
        DynamicObject order = order("B", "A", new int[]{5, 0, 0}, new int[]{5, 0, 0}, new int[]{5, 0, 0});
        order.getDynamicObjectCollection("materialentry").get(0).set("entrystatus", "B");
        order.getDynamicObjectCollection("materialentry").get(2).set("rowlogstatus", "C");
        SaveServiceHelper.save(new DynamicObject[]{order});
        View v = Host.openBill("scp_order", order.getPkValue(), Map.of("execprogress", "1"));
        assertFalse(v.isVisible("bar_confirm"));
        assertTrue(v.isVisible("bar_execsche"));
        // Putting all three flags in one string shows every row's state in a single failure
        // message.
        assertEquals("false,true,false", v.isEnabled("executeschedule", 0) + "," + v.isEnabled("executeschedule", 1) + "," + v.isEnabled("executeschedule", 2));
        assertEquals("materialentry:1:executeschedule", v.focus);
        // The first editable progress cell is expected to get the focus and a highlight back
        // colour.
        assertTrue(v.cellStyles.get("materialentry").stream().anyMatch(c -> c.getRow() == 1
                && "executeschedule".equals(c.getFieldKey()) && "#FFFACD".equals(c.getBackColor())));
        // Editing a row in progress mode keeps unconfirm hidden until execsche runs.
        v.setValue("scheduledetail", "packed", 1);
        assertFalse(v.isVisible("bar_unconfirm"));
        assertTrue(v.isEnabled("scheduledetail", 1));

        // After execsche, the normal buttons return, progress editing is locked, and the form is
        // refreshed.
        v.invokeOperation("execsche");
        assertTrue(v.isVisible("bar_unconfirm"));
        assertFalse(v.isVisible("bar_execsche"));
        assertFalse(v.isEnabled("executeschedule", 1));
        assertTrue(v.invokedOperations.contains("refresh"));
    }

    @Test
    void execScheSavesTheProgressAndCancelSavesNothing() {
        DynamicObject order = order("B", "A", new int[]{5, 0, 0}, new int[]{5, 0, 0});
        View v = Host.openBill("scp_order", order.getPkValue(), Map.of("execprogress", "1"));
        // Both progress values are stored when bar_execsche is clicked; progress() reads them back
        // from Store.
        v.setValue("executeschedule", "75%", 0);
        v.setValue("executeschedule", "30%", 1);
        v.clickItem("bar_execsche");
        assertEquals("75%,30%", v.getModel().getValue("executeschedule", 0) + "," + v.getModel().getValue("executeschedule", 1));
        assertEquals("75%,30%", progress(stored(order)));

        // A second view edits row 0 and cancels; Store keeps 75%, and the model is reset to the
        // stored value.
        View c = Host.openBill("scp_order", order.getPkValue(), Map.of("execprogress", "1"));
        c.setValue("executeschedule", "99%", 0);
        c.clickItem("bar_cancelexec");
        assertEquals("75%,30%", progress(stored(order)));
        assertEquals("75%", c.getModel().getValue("executeschedule", 0));
    }

    /**
     * Needs at least two material rows; it reads rows 0 and 1 only.
     */
    private static String progress(DynamicObject order) {
        return order.getDynamicObjectCollection("materialentry").get(0).getString("executeschedule") + ","
                + order.getDynamicObjectCollection("materialentry").get(1).getString("executeschedule");
    }

    @Test
    void execProgressFocusesNoCellWithoutAnEligibleRow() {
        DynamicObject order = order("B", "A", new int[]{5, 0, 0});
        // With its only row excluded by entrystatus B, no row can take the focus, so it stays
        // null.
        order.getDynamicObjectCollection("materialentry").get(0).set("entrystatus", "B");
        SaveServiceHelper.save(new DynamicObject[]{order});
        assertNull(Host.openBill("scp_order", order.getPkValue(), Map.of("execprogress", "1")).focus);
    }

    @Test
    void confirmRejectUnconfirmAndAgreeMoveTheButtons() {
        DynamicObject order = order("A", "A", new int[]{5, 0, 0});
        View v = open(order);
        v.clickItem("bar_confirm");
        assertEquals("B", stored(order).getString("cfmstatus"));
        assertEquals("false,false,true", bars(v));
        // Unconfirm brings confirm and reject back; only the buttons are checked here, not the
        // stored status.
        v.clickItem("bar_unconfirm");
        assertEquals("true,true,false", bars(v));
        v.clickItem("bar_reject");
        assertEquals("C", stored(order).getString("cfmstatus"));
        assertEquals("false,false,false", bars(v));

        DynamicObject other = order("A", "A", new int[]{7, 0, 0});
        View agree = open(other);
        // bar_agreeorder is expected to store cfmstatus B and set the buttons the same way confirm
        // does.
        agree.clickItem("bar_agreeorder");
        assertEquals("B", stored(other).getString("cfmstatus"));
        assertEquals("false,false,true", bars(agree));
    }

    @Test
    void closedOrderIsRefused() {
        // billstatus D; each click adds one refusal message, so there are two, and cfmstatus is
        // not changed.
        DynamicObject order = order("A", "D", new int[]{5, 0, 0});
        View v = open(order);
        v.clickItem("bar_confirm");
        v.clickItem("bar_push");
        assertEquals(2, v.messages.size());
        assertTrue(v.messages.get(0).startsWith("已关闭的订单无法进行此操作。"));
        assertEquals("A", stored(order).getString("cfmstatus"));
    }

    @Test
    void attachmentsSyncWithTheIntegratedSystem() {
        // The api config's pk, as a string, is the channel id; JointSystem files attachments under
        // channel + "/" + the order id, which comes from the row's pobillid of 555.
        String channel = String.valueOf(Store.add("scm_apiconfig", "type", "CQSCM").getPkValue());
        DynamicObject order = order("B", "A", new int[]{5, 0, 0});
        order.getDynamicObjectCollection("materialentry").get(0).set("jointdatachannelid", channel);
        order.getDynamicObjectCollection("materialentry").get(0).set("pobillid", 555L);
        SaveServiceHelper.save(new DynamicObject[]{order});
        View v = open(order);
        // A successful upload lands both in the joint system and as a local bos_attachment row.
        v.upload("supattachmentpanel", List.of(Map.of("uid", "u1", "name", "spec.pdf")));
        assertEquals(Set.of("u1"), JointSystem.attachments(channel, "555"));
        assertEquals(List.of("u1"), local());

        // refuseNext makes only the next joint request fail; the error is shown with its prefix,
        // and no local attachment is added.
        JointSystem.refuseNext("ERP offline");
        v.upload("supattachmentpanel", List.of(Map.of("uid", "u2", "name", "draw.dwg")));
        assertEquals(List.of("附件上传失败:ERP offline"), v.errors);
        assertEquals(List.of("u1"), local());

        // The joint system never received u9, so it answers with that message; it is errors[1]
        // because the refused upload is errors[0].
        v.removeAttachment("supattachmentpanel", List.of(Map.of("uid", "u9")));
        assertEquals("附件删除失败:CQSCM never received attachment [u9]", v.errors.get(1));
        // Removing u1 deletes it both locally and in the joint system.
        v.removeAttachment("supattachmentpanel", List.of(Map.of("uid", "u1")));
        assertEquals(List.of(), local());
        assertEquals(Set.of(), JointSystem.attachments(channel, "555"));
    }

    /**
     * The local rows' FNUMBER values are compared with the uploaded uids.
     */
    private static List<String> local() {
        return Store.rows("bos_attachment").values().stream().map(a -> a.getString("FNUMBER")).toList();
    }

    @Test
    void initiateChangeNeedsThePurchasersParameter() {
        // The order has billstatus C and two rows; with no scm_appparam row, starting a change is
        // refused and no scp_xorder is made.
        DynamicObject order = order("B", "C", new int[]{5, 0, 0}, new int[]{3, 0, 0});
        View v = open(order);
        v.clickItem("bar_initiatechange");
        assertEquals(List.of("采购方未允许供应商发起订单变更。"), v.errors);
        assertTrue(Store.rows("scp_xorder").isEmpty());

        // Once this parameter row exists, the same click goes through.
        Store.add("scm_appparam", "appid", "eae607fb000143ac", "paramkey", "supinitiatechange", "paramvalue", "true");
        v.clickItem("bar_initiatechange");
        // The new change order points back through sourcebillid, copies both rows, and is opened
        // as a bill by its pk.
        DynamicObject xorder = Store.rows("scp_xorder").values().iterator().next();
        assertEquals(order.getPkValue(), xorder.get("sourcebillid"));
        assertEquals(2, xorder.getDynamicObjectCollection("materialentry").size());
        BillShowParameter shown = (BillShowParameter) v.shownForms.get(0);
        assertEquals("scp_xorder", shown.getFormId());
        assertEquals(xorder.getPkValue(), shown.getPkId());
    }
}
