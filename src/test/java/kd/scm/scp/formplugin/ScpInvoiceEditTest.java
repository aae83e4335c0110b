/*
 * Drives the supplier invoice edit form through the host stub: toolbar actions, revoke by status,
 * defaults on submit, the amount chain after a quantity or price edit, row locking and the
 * deduction link. data() seeds units with a 1000-to-1 tonne-to-kilogram conversion for the single
 * material. domestic() and overseas() build the two bills the tests open, and row() gives each
 * material row consistent amounts. Results are read from the view's model, or from the store after
 * an operation, and compared with eq().
 */
package kd.scm.scp.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import hoststub.Host;
import hoststub.Store;
import hoststub.View;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;

class ScpInvoiceEditTest {

    /**
     * t30 is the type that cannot share a bill with other types, as invoiceRowsKeepOneKind shows;
     * t01 is the type on domestic bills.
     */
    private DynamicObject t30;
    private DynamicObject t01;
    private DynamicObject kg;
    private DynamicObject ton;
    private DynamicObject mat;
    private DynamicObject cny;

    @BeforeEach
    void data() {
        Store.clear();
        t30 = Store.add("bd_invoicetype", "number", "30", "name", "形式发票");
        t01 = Store.add("bd_invoicetype", "number", "01", "name", "增值税专用发票");
        kg = Store.add("bd_measureunits", "number", "kg");
        ton = Store.add("bd_measureunits", "number", "t");
        mat = Store.add("bd_material", "number", "M-01", "baseunit", kg);
        cny = Store.add("bd_currency", "number", "CNY");
        // With numerator 1000 over denominator 1, a quantity in ton on mat becomes kilograms, so 3
        // becomes basicqty 3000.
        Store.add("bd_measureunitconv", "material", mat, "srcunit", ton, "desunit", kg, "numerator", 1000, "denominator", 1);
    }

    // a material row without discount, its amounts filled as the bill would have them
    private Map<String, Object> row(String src, DynamicObject unit, boolean gift, int qty, int price, int rate) {
        // amount = qty × price and tax = amount × rate / 100 via movePointLeft(2); for 2 × 50 at
        // 13 that gives 100, 13 and a tax-inclusive 113.
        BigDecimal amount = BigDecimal.valueOf((long) qty * price);
        BigDecimal tax = amount.multiply(BigDecimal.valueOf(rate)).movePointLeft(2);
        // Two Map.of calls are needed because Map.of takes at most ten pairs; the first is copied
        // into a HashMap because Map.of maps reject putAll.
        Map<String, Object> r = new HashMap<>(Map.of("material1", mat, "unit1", unit, "qty1", BigDecimal.valueOf(qty),
                "taxrate1", BigDecimal.valueOf(rate), "srcbilltype1", src, "ispresent1", gift, "amount1", amount, "tax1", tax));
        r.putAll(Map.of("actcheckprice", BigDecimal.valueOf(price), "actcheckamount", amount,
                "actchecktaxamount", amount.add(tax), "price1", BigDecimal.valueOf(price), "taxamount1", amount.add(tax)));
        return r;
    }

    /**
     * The invoice row of 100 + 13 = 113 matches material row 0 (2 ton at 50, 13%); row 1 is a gift
     * of 1 kg at price 0, so it adds nothing to the sums.
     */
    private DynamicObject domestic(String address, String status) {
        return Store.add("scp_invoice", "invaddress", address, "billstatus", status, "curr", cny, "exchrate", 1,
                "org", Store.add("bos_org", "name", "华南工厂", "ffirmname", "华南实业有限公司"),
                "bizpartner", Store.add("bd_bizpartner", "name", "远航供应"),
                "entryentity", List.of(Map.of("invoicetype", t01, "invamount", 100, "invtax", 13, "invoiceamount", 113)),
                "entryentity1", List.of(row("scp_instock", ton, false, 2, 50, 13), row("scp_instock", kg, true, 1, 0, 13)));
    }

    /**
     * A submitted (B) bill at rate 7 with an ftp address and a type 30 invoice row; its material
     * rows are 10 × 20 = 200, 5 × 20 = 100 and a claim row of 1 × −30, all untaxed.
     */
    private DynamicObject overseas() {
        return Store.add("scp_invoice", "invaddress", "ftp://inv.example.com/b.pdf", "billstatus", "B", "exchrate", 7,
                "curr", Store.add("bd_currency", "number", "USD"), "entryentity", List.of(Map.of("invoicetype", t30)),
                "entryentity1", List.of(row("scp_instock", kg, false, 10, 20, 0), row("scp_instock", kg, false, 5, 20, 0),
                        row("scp_claim", kg, false, 1, -30, 0)));
    }

    private static View open(DynamicObject bill) {
        return Host.openBill("scp_invoice", bill.getPkValue());
    }

    private static void eq(String expected, Object actual) {
        // compareTo ignores scale, so "19.5" matches 19.50; a value that is not a BigDecimal fails
        // the cast.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    private static Object get(View v, String field, int row) {
        return v.getModel().getValue(field, row);
    }

    @Test
    void viewInvoiceOpensHttpAddressOnly() {
        View v = open(domestic("https://inv.example.com/a.pdf", "C"));
        v.clickItem("bar_viewinvoice");
        assertEquals("https://inv.example.com/a.pdf", v.openedUrl);
        // An ftp address and an empty one both leave openedUrl null and show the same single tip.
        for (DynamicObject bill : List.of(overseas(), domestic("", "C"))) {
            v = open(bill);
            v.clickItem("bar_viewinvoice");
            assertNull(v.openedUrl);
            assertEquals(List.of("发票下载地址为空或无效，不能下载浏览。"), v.tips);
        }
    }

    @Test
    void revokeUnauditsOrUnsubmits() {
        DynamicObject audited = domestic("", "C");
        DynamicObject submitted = overseas();
        // Audited C steps back to submitted B, and submitted B steps back to saved A.
        open(audited).clickItem("bar_revoke");
        open(submitted).clickItem("bar_revoke");
        assertEquals("B", Store.rows("scp_invoice").get(audited.getPkValue()).getString("billstatus"));
        assertEquals("A", Store.rows("scp_invoice").get(submitted.getPkValue()).getString("billstatus"));
    }

    @Test
    void revokeOfASavedInvoiceShowsTheRefusal() {
        // A saved bill cannot be revoked and gives one error; an audited one revokes with none.
        View saved = open(domestic("", "A"));
        saved.clickItem("bar_revoke");
        assertEquals(1, saved.errors.size());
        assertTrue(saved.errors.get(0).endsWith("：单据状态不允许撤销。"));
        View audited = open(domestic("", "C"));
        audited.clickItem("bar_revoke");
        assertEquals(List.of(), audited.errors);
    }

    @Test
    void saveFillsBlankInvoiceAmounts() {
        DynamicObject bill = domestic("", "A");
        View v = open(bill);
        // With tax and total blank, submit stores 0 for both and still reaches B.
        v.getModel().getEntryRowEntity("entryentity", 0).set("invtax", null);
        v.getModel().getEntryRowEntity("entryentity", 0).set("invoiceamount", null);
        v.invokeOperation("submit");
        DynamicObject row = Store.rows("scp_invoice").get(bill.getPkValue()).getDynamicObjectCollection("entryentity").get(0);
        eq("0", row.get("invtax"));
        eq("0", row.get("invoiceamount"));
        assertEquals("B", Store.rows("scp_invoice").get(bill.getPkValue()).getString("billstatus"));
    }

    @Test
    void logFormsOpenAndDeleteEntryResums() {
        DynamicObject bill = overseas();
        View v = open(bill);
        v.invokeOperation("logquery");
        v.invokeOperation("inputdellog");
        // shownForms follows call order, so index 0 is the log query and index 1 the log info;
        // only info carries the bill's pk and entity key.
        FormShowParameter query = v.shownForms.get(0);
        FormShowParameter info = v.shownForms.get(1);
        assertEquals(List.of("scp_invlogquery", "scp_invloginfo"), List.of(query.getFormId(), info.getFormId()));
        assertEquals(bill.getPkValue(), ((Object[]) info.getCustomParams().get("pkidcoll"))[0]);
        assertEquals("scp_invoice", info.getCustomParams().get("ENTRY_KEY"));
        assertEquals(Boolean.TRUE, query.getCustomParams().get("isFromSupplier"));

        // Index 2 is the −30 claim row; removing it leaves 200 + 100 = 300, with tax 0 at rate 0.
        v.selectRows("entryentity1", 2);
        v.invokeOperation("deleteentry");
        assertEquals(2, v.getModel().getEntryRowCount("entryentity1"));
        eq("300", v.getModel().getValue("sumamount"));
        eq("300", v.getModel().getValue("sumtaxamount"));
        eq("0", v.getModel().getValue("sumtax"));
    }

    @Test
    void quantityConvertsAndChainFollows() {
        View v = open(domestic("", "A"));
        // On row 0, 3 ton gives a base of 3000, an amount of 3 × 50 = 150, tax 19.5, 169.5
        // inclusive and 169.5 / 3 = 56.5 per unit. The local amount equals the amount at rate 1,
        // and the sums equal row 0's because the gift is priced 0.
        v.setValue("qty1", new BigDecimal("3"), 0);
        eq("3000", get(v, "basicqty1", 0));
        eq("150", get(v, "amount1", 0));
        eq("19.5", get(v, "tax1", 0));
        eq("169.5", get(v, "actchecktaxamount", 0));
        eq("56.5", get(v, "actchecktaxprice", 0));
        eq("150", get(v, "localamount1", 0));
        eq("169.5", v.getModel().getValue("sumtaxamount"));
        eq("19.5", v.getModel().getValue("sumtax"));
        // Price 60 recomputes forward: 3 × 60 = 180, and × 1.13 = 203.4.
        v.setValue("actcheckprice", new BigDecimal("60"), 0);
        eq("180", get(v, "actcheckamount", 0));
        eq("203.4", get(v, "actchecktaxamount", 0));
        // An inclusive 226 recomputes backward: 226 / 1.13 = 200 net, 26 tax, and a price of 200 /
        // 3 shown to six places as 66.666667.
        v.setValue("actchecktaxamount", new BigDecimal("226"), 0);
        eq("200", get(v, "amount1", 0));
        eq("26", get(v, "tax1", 0));
        eq("66.666667", get(v, "actcheckprice", 0));
        eq("200", v.getModel().getValue("sumamount"));

        // second invoice: local values at rate 7, the claim row's 30 spread over the other rows
        v = open(overseas());
        // Row 1 becomes 200, with a local amount of 200 × 7 = 1400. The claim's 30 is spread over
        // rows 0 and 1, both at 200, as 15 each, leaving 185, and sumamount is 200 + 200 − 30 =
        // 370.
        v.setValue("qty1", new BigDecimal("10"), 1);
        eq("1400", get(v, "localamount1", 1));
        eq("15", get(v, "deductamount", 0));
        eq("15", get(v, "deductamount", 1));
        eq("185", get(v, "afterdeducttaxamount", 1));
        eq("370", v.getModel().getValue("sumamount"));
    }

    @Test
    void quantityZeroOrSignChangeRefused() {
        View v = open(domestic("", "A"));
        // Zero and negative quantities are refused; row 0 keeps 2, with a base of 2000 and an
        // amount of 100.
        v.setValue("qty1", BigDecimal.ZERO, 0);
        eq("2", get(v, "qty1", 0));
        v.setValue("qty1", new BigDecimal("-1"), 0);
        eq("2", get(v, "qty1", 0));
        eq("2000", get(v, "basicqty1", 0));
        eq("100", get(v, "amount1", 0));
        // Row 1 is in kg, the base unit, so the base quantity equals the quantity.
        v.setValue("qty1", new BigDecimal("4"), 1);
        eq("4", get(v, "basicqty1", 1));
        // a change on a row other than the focused one converts with that row's unit
        v.getModel().setValue("qty1", new BigDecimal("3"), 0);
        eq("3000", get(v, "basicqty1", 0));
    }

    @Test
    void priceRefusedWhenDiscountWouldGoNegative() {
        DynamicObject bill = domestic("", "A");
        // Discount type B at 5 on row 0 (qty 2) with price 0 stores an inclusive amount of −11.3,
        // which matches 2 × (0 − 5) = −10 plus 13%.
        DynamicObject r = bill.getDynamicObjectCollection("entryentity1").get(0);
        r.set("discounttype1", "B");
        r.set("dctrate1", new BigDecimal("5"));
        r.set("actcheckprice", BigDecimal.ZERO);
        r.set("actchecktaxamount", new BigDecimal("-11.3"));
        Store.save(bill);
        View v = open(bill);
        // 3 − 5 would go negative, so the price stays 0 and a tip is shown; 8 is accepted with no
        // new tip, giving (8 − 5) × 2 = 6 and a discount of 5 × 2 = 10.
        v.setValue("actcheckprice", new BigDecimal("3"), 0);
        assertEquals(List.of("折扣后单价小于零，当前折扣方式下不能这样修改单价。"), v.tips);
        eq("0", get(v, "actcheckprice", 0));
        v.setValue("actcheckprice", new BigDecimal("8"), 0);
        assertEquals(1, v.tips.size());
        eq("6", get(v, "amount1", 0));
        eq("10", get(v, "dctamount1", 0));
    }

    @Test
    void invoiceRowsKeepOneKind() {
        View v = open(domestic("", "A"));
        // A new invoice row takes the receiving company from the org's ffirmname, the issuer from
        // the partner's name and the currency from the bill; type 30 is then refused beside type
        // 01 rows and cleared.
        int row = v.addRow("entryentity");
        assertEquals("华南实业有限公司", get(v, "reccompany", row));
        assertEquals("远航供应", get(v, "invcompany", row));
        assertEquals(cny.getPkValue(), ((DynamicObject) get(v, "invcurr", row)).getPkValue());
        v.setValue("invoicetype", t30, row);
        assertEquals(List.of("形式发票和非形式发票不可同时录入。"), v.tips);
        assertNull(get(v, "invoicetype", row));

        v = open(overseas());
        // On the type 30 bill a new row defaults to type 30, a total of 500 becomes the amount
        // with tax 0, and switching to 01 is refused.
        row = v.addRow("entryentity");
        assertEquals("30", ((DynamicObject) get(v, "invoicetype", row)).getString("number"));
        v.setValue("invoiceamount", new BigDecimal("500"), row);
        eq("500", get(v, "invamount", row));
        eq("0", get(v, "invtax", row));
        v.setValue("invoicetype", t01, row);
        assertEquals("30", ((DynamicObject) get(v, "invoicetype", row)).getString("number"));
    }

    @Test
    void giftRowsLocked() {
        View v = open(domestic("", "A"));
        assertTrue(v.isEnabled("actcheckprice", 0));
        assertFalse(v.isEnabled("actcheckprice", 1));
        assertFalse(v.isEnabled("actchecktaxamount", 1));
    }

    @Test
    void giftTickLocksItsRowOnANewInvoice() {
        // A null pk opens a new bill; ticking the gift flag disables only that row's four price
        // and amount fields, and unticking enables them again.
        View v = Host.openBill("scp_invoice", null);
        v.addRow("entryentity1");
        int row = v.addRow("entryentity1");
        v.setValue("ispresent1", true, row);
        for (String field : new String[]{"actcheckprice", "actchecktaxprice", "actcheckamount", "actchecktaxamount"}) {
            assertFalse(v.isEnabled(field, row));
            assertTrue(v.isEnabled(field, 0));
        }
        v.setValue("ispresent1", false, row);
        assertTrue(v.isEnabled("actchecktaxamount", row));
    }

    @Test
    void deductLinkOpensRowValues() {
        View v = open(overseas());
        // The link passes row 0's material and values: a deduction of 15 from 200, leaving 185,
        // and a type B discount of 15 / 10 = 1.5 per unit.
        v.setValue("qty1", new BigDecimal("10"), 1);
        v.clickLink("entryentity1", "deductamount", 0);
        FormShowParameter p = v.shownForms.get(0);
        assertEquals("pur_invoice_deduct", p.getFormId());
        assertEquals(mat.getPkValue(), p.getCustomParams().get("material"));
        eq("15", p.getCustomParams().get("deductamount"));
        eq("185", p.getCustomParams().get("afterdeductamount"));
        eq("15", p.getCustomParams().get("afterdeductdctamount"));
        eq("1.5", p.getCustomParams().get("afterdeductdctrate"));
        assertEquals("B", p.getCustomParams().get("afterdeductdiscounttype"));
    }
}
