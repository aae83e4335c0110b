/*
 * Drives the reconciliation form scp_handcheck end to end. setUp stores two suppliers under the
 * current user's partner, plus two orders, inbound bills, shipments and one claim. Each test then
 * opens the form for the month window from params() and checks summary rows, detail rows,
 * generated check bills, write-backs, messages, exports and links. Summary rows are found by
 * supplier through sumRow, because their order is not fixed, and amounts go through assertAmounts.
 */
package kd.scm.scp.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import hoststub.Host;
import hoststub.Store;
import hoststub.View;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.scm.common.util.DateUtil;

class ScpHandCheckTest {
    /**
     * Entry keys of the summary grid and the detail grid.
     */
    private static final String SUM = "sumentryentity";
    private static final String DETAIL = "materialentryentity3";
    private DynamicObject org1;
    private DynamicObject org2;
    private DynamicObject cny;
    private DynamicObject sup1;
    private DynamicObject sup2;
    private DynamicObject mat;
    /**
     * Ids of the single material row of PO-1 and PO-2 in pur_order. Inbound and outbound rows use
     * them to link to the order.
     */
    private long po1Row;
    private long po2Row;

    @BeforeEach
    void setUp() throws Exception {
        Store.clear();
        // User 7 is linked to the partner that both suppliers belong to.
        RequestContext.get().setCurrUserId(7L);
        org1 = Store.add("bos_org", "name", "组织甲");
        org2 = Store.add("bos_org", "name", "组织乙");
        cny = Store.add("bd_currency", "name", "人民币");
        DynamicObject bp = Store.add("bd_bizpartner", "name", "伙伴");
        Store.add("bos_bizpartneruser", "bizpartner", bp, "user", 7L);
        sup1 = Store.add("bd_supplier", "number", "S1", "name", "供应商甲", "bizpartner", bp);
        sup2 = Store.add("bd_supplier", "number", "S2", "name", "供应商乙", "bizpartner", bp);
        mat = Store.add("bd_material", "number", "M001", "name", "螺丝", "modelnum", "M6");
        po1Row = order("PO-1", 10);
        po2Row = order("PO-2", 5);
        // For sup1, IN-1 takes 10 for 113 and OUT-1 ships 10 for 113.
        bill("scp_instock", "IN-1", "2024-05-10", org1, sup1, "PO-1", po1Row, 10, 113);
        out("OUT-1", po1Row, 10, 113);
        // For sup2, IN-2 takes 5 for 50 but OUT-2 ships only 4 for 40, which leaves sup2 a
        // difference of 10.
        bill("scp_instock", "IN-2", "2024-05-12", org1, sup2, "PO-2", po2Row, 5, 50);
        out("OUT-2", po2Row, 4, 40);
        // The claim has no order link and a negative amount; it is sup1's deduction of 20.
        bill("scp_claim", "CL-1", "2024-05-15", org1, sup1, "", 0L, 0, -20);
    }

    @Test
    void openShowsMatchedSummaryTotalsAndTips() {
        View v = open();
        assertEquals(2, sums(v).size());
        DynamicObject s1 = sums(v).get(sumRow(v, sup1));
        DynamicObject s2 = sums(v).get(sumRow(v, sup2));
        // For sup1, 113 inbound less the 20 deduction gives 93 confirmed. The outbound side is
        // also 93, so the difference is 0 and the status is 1.
        assertAmounts(s1, "taxamount", 113, "deducttaxamount", -20, "cfmamt", 93, "outtaxamount", 93, "diffamt", 0);
        assertEquals("1", s1.getString("checkstatus"));
        // For sup2, 50 inbound against 40 shipped leaves 10, so the status is 2.
        assertAmounts(s2, "taxamount", 50, "outtaxamount", 40, "diffamt", 10);
        assertEquals("2", s2.getString("checkstatus"));
        assertEquals("2024-05-01", day(s1, "datefrom"));
        assertEquals("2024-05-31", day(s1, "dateto"));
        DynamicObject head = v.getModel().getDataEntity();
        // Three bills are counted (IN-1, IN-2, CL-1). The total is 93 + 50 = 143, and only sup2 is
        // an exception.
        assertEquals(3, head.getInt("becheckedbill"));
        assertAmounts(head, "sumamount", 143, "sumdiffamount", 10);
        assertEquals(1, head.getInt("exceptionbill"));
        assertTrue(head.getString("enddatetext").contains("2024-05-31"));
        // Both a red and a green foreground must be set on summary cells.
        assertTrue(v.cellStyles.get(SUM).stream().anyMatch(c -> "#ff0000".equals(c.getForeColor())));
        assertTrue(v.cellStyles.get(SUM).stream().anyMatch(c -> "#00bf5f".equals(c.getForeColor())));
        assertEquals("温馨提示：", head.getString("text_tips_title"));
        // Tips start collapsed: the show label is visible and the tip text is hidden.
        assertTrue(v.isVisible("lbl_showreimburtips") && !v.isVisible("text_tips"));
        // second data set: without matching every row counts as no difference
        Map<String, Object> params = params();
        params.put("unMatch", "1");
        View u = Host.openForm("scp_handcheck", params);
        assertEquals("1", sums(u).get(sumRow(u, sup2)).getString("checkstatus"));
        assertEquals(0, u.getModel().getDataEntity().getInt("exceptionbill"));
    }

    @Test
    void periodNoDataAndTooManyRows() throws Exception {
        // IN-6 falls in the following month, outside the default window, so sup1 stays at 113.
        bill("scp_instock", "IN-6", "2024-06-05", org1, sup1, "PO-1", po1Row, 1, 7);
        assertAmounts(sums(open()).get(0), "taxamount", 113);
        Map<String, Object> june = params();
        june.put("enddate", "2024-06-30 23:59:59");
        View v = Host.openForm("scp_handcheck", june);
        // Moving the end to the next month's end takes in IN-6: 113 + 7 = 120.
        assertAmounts(sums(v).get(sumRow(v, sup1)), "taxamount", 120);
        assertEquals("2024-06-30", day(sums(v).get(0), "dateto"));
        Map<String, Object> other = params();
        // A supplier with no bills gives the no-data error.
        other.put("supplier", String.valueOf(Store.add("bd_supplier", "name", "无").getPkValue()));
        View none = Host.openForm("scp_handcheck", other);
        assertEquals(List.of("对不起，暂无相关数据。"), none.errors);
        // The app parameter maxchecksumdata caps summary rows at 1. The two rows exceed it, so a
        // tip shows and the summary grid stays empty.
        Store.add("scm_appparam", "appid", "scp_check", "paramkey", "maxchecksumdata", "paramvalue", "1");
        View many = open();
        assertEquals(List.of("对账汇总数据超过1行，请缩小过滤范围重新对账。"), many.tips);
        assertEquals(0, sums(many).size());
    }

    @Test
    void summaryRowThenOrgFilterToggles() throws Exception {
        long po3Row = order("PO-3", 2);
        // IN-3 has org2 as its header org, so sup1's details span two organisations.
        bill("scp_instock", "IN-3", "2024-05-11", org2, sup1, "PO-3", po3Row, 2, 20);
        out("OUT-3", po3Row, 2, 20);
        View v = open();
        v.clickRow(SUM, sumRow(v, sup1));
        // Clicking sup1's row loads all three of its detail bills and selects them all.
        assertEquals(List.of("IN-1", "IN-3", "CL-1"), billNos(v));
        assertEquals(3, ((EntryGrid)v.getControl(DETAIL)).getSelectRows().length);
        DynamicObjectCollection orgs = v.getModel().getEntryEntity("orgentry");
        assertEquals(2, orgs.size());
        int org2Row = orgs.get(0).getDynamicObject("org").getPkValue().equals(org2.getPkValue()) ? 0 : 1;
        // Organisation totals are 20 for org2 (IN-3) and 113 - 20 = 93 for org1.
        assertAmounts(orgs.get(org2Row), "orgsumamount", 20);
        assertAmounts(orgs.get(1 - org2Row), "orgsumamount", 93);
        // Clicking an organisation row filters the details to it, and clicking the same row again
        // clears the filter.
        v.clickRow("orgentry", org2Row);
        assertEquals(List.of("IN-3"), billNos(v));
        v.clickRow("orgentry", org2Row);
        assertEquals(List.of("IN-1", "IN-3", "CL-1"), billNos(v));
    }

    @Test
    void generateOneBillWritesBackAndOpensIt() {
        View v = open();
        // selectRows with no indexes leaves nothing selected, so generation is refused with a
        // message.
        v.selectRows(SUM);
        v.clickItem("tocheck");
        assertEquals(List.of("没有可以生成对账单的数据，请选择明细分录。"), v.messages);
        v.clickRow(SUM, sumRow(v, sup1));
        v.clickItem("tocheck");
        assertEquals(1, Store.rows("scp_check").size());
        DynamicObject check = Store.rows("scp_check").values().iterator().next();
        // The check bill carries 93 net, 113 inbound and a -20 deduction. Each of its two entries
        // has two rows, one per sup1 detail.
        assertAmounts(check, "sumtaxamount", 93, "sumamount_in", 113, "deductsumtaxamount", -20);
        assertEquals(2, check.getDynamicObjectCollection("entryentity1").size());
        assertEquals(2, check.getDynamicObjectCollection("materialentry").size());
        DynamicObject poRow = Store.rows("pur_order").values().iterator().next().getDynamicObjectCollection("materialentry").get(0);
        // Generation writes the checked quantity 10 and amount 113, PO-1's values, back to the
        // order row.
        assertAmounts(poRow, "sumcheckqty", 10, "sumchecktaxamount", 113);
        DynamicObject oc = Store.rows("pur_ordercheck").values().iterator().next();
        // An order-check record with status D is created.
        assertEquals("D", oc.getDynamicObjectCollection("entryentity").get(0).getString("status"));
        BillShowParameter shown = (BillShowParameter)last(v);
        assertEquals("scp_check", shown.getFormId());
        assertEquals(check.getPkValue(), shown.getPkId());
        // sup1's summary row disappears after generation, and only sup2's remains.
        assertEquals(1, sums(v).size());
        assertEquals(sup2.getPkValue(), sums(v).get(0).getDynamicObject("supplier").getPkValue());
    }

    @Test
    void generateRefusals() throws Exception {
        View v = open();
        // sup2 has a difference, so the refusal names its first row.
        v.clickRow(SUM, sumRow(v, sup2));
        v.clickItem("tocheck");
        assertEquals("所选明细数据存在差异，无法生成对账单。\n第1行有差异。", v.messages.get(0));
        // An existing order-check record with status D for PO-1's row marks the details as already
        // checked.
        Store.add("pur_ordercheck", "billno", "PO-1", "entryentity", List.of(row("poentryid", po1Row, "status", "D")));
        v.clickRow(SUM, sumRow(v, sup1));
        v.clickItem("tocheck");
        assertTrue(v.messages.get(1).startsWith("所选明细数据已经生成对账单，无法生成对账单。"));
        Store.rows("pur_ordercheck").clear();
        Object inEntry = Store.rows("scp_instock").values().iterator().next().getDynamicObjectCollection("materialentry")
            .get(0).getPkValue();
        // A pur_check row whose srcentryid points at the first stored inbound entry also blocks
        // generation.
        Store.add("pur_check", "materialentry", List.of(row("srcentryid", inEntry)));
        v.clickItem("tocheck");
        assertTrue(v.messages.get(2).startsWith("所选明细数据已经生成对账单，无法生成对账单。"));
        Store.rows("pur_check").clear();
        // CL-2 raises sup1's deduction to 20 + 200 = 220, which is above the 113 inbound total, so
        // generation fails.
        bill("scp_claim", "CL-2", "2024-05-16", org1, sup1, "", 0L, 0, -200);
        v = open();
        v.clickRow(SUM, sumRow(v, sup1));
        v.clickItem("tocheck");
        assertEquals("生成对账单失败。\n第1张对账单的抵扣金额220超过入库价税合计113，价税合计不得小于0。", v.messages.get(0));
        Store.rows("scp_claim").values().removeIf(b -> "CL-2".equals(b.getString("billno")));
        // A lock entry keyed by supplier id plus _scm_handcheck, held by someone else, blocks
        // generation. The finally block removes it so later tests are not blocked.
        String lockKey = sup1.getPkValue() + "_scm_handcheck";
        AppCache.get("scm_handchecklock").put(lockKey, "other user");
        try {
            v = open();
            v.clickRow(SUM, sumRow(v, sup1));
            v.clickItem("tocheck");
            assertEquals(List.of("所选择的单据有人正在生成对账单，请稍后刷新页面再重新生成。"), v.messages);
        } finally {
            AppCache.get("scm_handchecklock").remove(lockKey);
        }
        // None of the refused attempts created a check bill.
        assertEquals(0, Store.rows("scp_check").size());
    }

    @Test
    void severalBillsOpenTheList() {
        // With the shipments matching, both summary rows are free of differences.
        outboundMatchesEveryInbound();
        View v = open();
        // Both summary rows are selected, and row 0's details are loaded before generating.
        v.selectRows(SUM, 0, 1);
        ((EntryGrid)v.getControl(SUM)).entryRowClick(0);
        v.clickItem("tocheck");
        assertEquals(2, Store.rows("scp_check").size());
        assertTrue(v.messages.get(0).startsWith("生成了2张对账单。"));
        // Two bills open as a list of scp_check rather than as a single bill, and both summary
        // rows then vanish.
        assertEquals("scp_check", ((ListShowParameter)last(v)).getBillFormId());
        assertEquals(0, sums(v).size());
    }

    @Test
    void reselectsBySummaryKeysWhenFewerDetailsAreShown() throws Exception {
        outboundMatchesEveryInbound();
        DynamicObject sup3 = Store.add("bd_supplier", "number", "S3", "name", "供应商丙", "bizpartner", sup1.get("bizpartner"));
        long po3Row = order("PO-3", 2);
        bill("scp_instock", "IN-3", "2024-05-11", org1, sup3, "PO-3", po3Row, 2, 20);
        out("OUT-3", po3Row, 2, 20);
        View v = open();
        // Only sup2's details are loaded, while all three summary rows end up selected.
        v.selectRows(SUM, sumRow(v, sup2), sumRow(v, sup3));
        ((EntryGrid)v.getControl(SUM)).entryRowClick(sumRow(v, sup2));
        v.selectRows(SUM, 0, 1, 2);
        v.clickItem("tocheck");
        // Two check bills are made, and one summary row remains.
        assertEquals(2, Store.rows("scp_check").size());
        assertEquals(1, sums(v).size());
        assertEquals("scp_check", ((ListShowParameter)last(v)).getBillFormId());
    }

    @Test
    void checkDatePeriodsKeepTheirOwnBills() throws Exception {
        Date end = DateUtil.getPreviousNatureMonthDate(27);
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
        DynamicObject sup3 = Store.add("bd_supplier", "number", "S3", "name", "供应商丙");
        long poA = order("PO-A", 1);
        long poB = order("PO-B", 2);
        // IN-A is dated one month before end and IN-B on end, each with a matching shipment.
        bill("scp_instock", "IN-A", fmt.format(DateUtil.addMonth(end, -1)), org1, sup3, "PO-A", poA, 1, 45);
        out("OUT-A", poA, 1, 45);
        bill("scp_instock", "IN-B", fmt.format(end), org1, sup3, "PO-B", poB, 2, 263);
        out("OUT-B", poB, 2, 263);
        // bycheckdate splits sup3's bills into one summary row per period.
        Map<String, Object> params = new HashMap<>(Map.of("bycheckdate", "true", "supplier", String.valueOf(sup3.getPkValue())));
        View v = Host.openForm("scp_handcheck", params);
        assertEquals(2, sums(v).size());
        // Row order is not fixed, so the row worth 45 is found by its amount.
        int a = sums(v).get(0).getBigDecimal("taxamount").intValue() == 45 ? 0 : 1;
        assertAmounts(sums(v).get(a), "taxamount", 45, "outtaxamount", 45, "diffamt", 0);
        assertAmounts(sums(v).get(1 - a), "taxamount", 263, "outtaxamount", 263, "diffamt", 0);
        v.clickRow(SUM, a);
        assertEquals(List.of("IN-A"), billNos(v));
        v.clickItem("tocheck");
        DynamicObject check = Store.rows("scp_check").values().iterator().next();
        // The check bill holds only IN-A: one row worth 45.
        assertEquals(1, check.getDynamicObjectCollection("entryentity1").size());
        assertAmounts(check, "sumtaxamount", 45);
    }

    @Test
    void exportTitlesAndValues() throws Exception {
        View v = open();
        v.clickItem("export");
        // Exporting with no summary row selected gives a tip and no file.
        assertEquals(List.of("请选择需要导出的数据。"), v.tips);
        v.clickRow(SUM, sumRow(v, sup1));
        v.clickItem("export");
        assertEquals("对账明细.xlsx", v.downloads.get(0)[0]);
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream((byte[])v.downloads.get(0)[1]))) {
            List<String> titles = cells(wb.getSheetAt(0).getRow(0));
            List<String> first = cells(wb.getSheetAt(0).getRow(1));
            // The sheet has a header row plus sup1's two detail rows, so the last row index is 2.
            assertEquals(2, wb.getSheetAt(0).getLastRowNum());
            assertEquals("IN-1", first.get(titles.indexOf("单据编号")));
            assertEquals("M001", first.get(titles.indexOf("物料编码")));
            assertEquals("螺丝", first.get(titles.indexOf("物料名称")));
            // The first data row is IN-1, whose zero difference shows as 无差异.
            assertEquals("无差异", first.get(titles.indexOf("对账状态")));
            assertEquals("113", first.get(titles.indexOf("入库价税合计")));
            assertEquals("供应商甲", first.get(titles.indexOf("供应商")));
            assertEquals("人民币", first.get(titles.indexOf("币别")));
        }
    }

    @Test
    void recheckAndRefresh() throws Exception {
        View v = open();
        // Recheck asks for confirmation. Yes opens scp_checkcenter and closes this form.
        v.clickItem("recheck");
        assertEquals(1, v.confirms.size());
        v.answer(MessageBoxResult.Yes);
        assertEquals("scp_checkcenter", last(v).getFormId());
        assertTrue(v.closed);
        View r = open();
        // IN-5 adds 10 to sup2 after the form is open. Refresh reloads it, giving 50 + 10 = 60.
        bill("scp_instock", "IN-5", "2024-05-20", org1, sup2, "PO-2", po2Row, 1, 10);
        r.clickItem("barrefresh");
        assertAmounts(sums(r).get(sumRow(r, sup2)), "taxamount", 60);
    }

    @Test
    void linksOpenBillsListsAndDeductionDetails() throws Exception {
        // A second, empty shipment on PO-1's row means the outbound link finds two bills and opens
        // a list.
        out("OUT-1B", po1Row, 0, 0);
        // CL-2 is sup2's claim; it lets the deduction link be checked per summary row.
        bill("scp_claim", "CL-2", "2024-05-16", org1, sup2, "", 0L, 0, -5);
        View v = open();
        v.clickRow(SUM, sumRow(v, sup1));
        link(v, "billno3", 0);
        assertEquals(Store.rows("scp_instock").values().iterator().next().getPkValue(), ((BillShowParameter)last(v)).getPkId());
        link(v, "pobillno3", 0);
        assertEquals("scp_order", last(v).getFormId());
        link(v, "outbillno3", 0);
        assertEquals("scp_saloutstock", ((ListShowParameter)last(v)).getBillFormId());
        // With scp_order cleared, the order link reports the missing bill instead of opening it.
        Store.rows("scp_order").clear();
        link(v, "pobillno3", 0);
        assertEquals(List.of("单据PO-1不存在。"), v.messages);
        v.clickLink(SUM, "deducttaxamount", sumRow(v, sup1));
        FormShowParameter deduct = last(v);
        assertEquals("pur_invoice_deductdetail", deduct.getFormId());
        // The deduction detail form gets the bills as JSON in the custom parameter pur_handcheck:
        // claims only, with no inbound bills.
        String json = (String)deduct.getCustomParams().get("pur_handcheck");
        assertTrue(json.contains("CL-1") && !json.contains("IN-1"));
        // the link of another summary row than the one whose details are shown
        v.clickLink(SUM, "deducttaxamount", sumRow(v, sup2));
        json = (String)last(v).getCustomParams().get("pur_handcheck");
        assertTrue(json.contains("CL-2") && !json.contains("CL-1"));
    }

    @Test
    void tipsLabels() {
        View v = open();
        v.click("lbl_showreimburtips");
        assertTrue(v.isVisible("text_tips") && v.isVisible("lbl_closereimburtips") && !v.isVisible("lbl_showreimburtips"));
        v.click("lbl_closereimburtips");
        assertTrue(!v.isVisible("text_tips2") && v.isVisible("lbl_showreimburtips"));
    }

    // OUT-2 then ships all 5 of IN-2, so no group has a difference
    private static void outboundMatchesEveryInbound() {
        // Only the first material row of each shipment is changed. Shipments added after the call
        // keep their values.
        Store.rows("scp_saloutstock").values().forEach(b -> b.getDynamicObjectCollection("materialentry").get(0)
            .set("qty", "OUT-2".equals(b.getString("billno")) ? 5 : 10));
        Store.rows("scp_saloutstock").values().forEach(b -> b.getDynamicObjectCollection("materialentry").get(0)
            .set("taxamount", "OUT-2".equals(b.getString("billno")) ? 50 : 113));
    }

    private View open() {
        return Host.openForm("scp_handcheck", params());
    }

    private static Map<String, Object> params() {
        Map<String, Object> p = new HashMap<>();
        p.put("startdate", "2024-05-01 00:00:00");
        p.put("enddate", "2024-05-31 23:59:59");
        return p;
    }

    /**
     * Stores one pur_order under sup1, with one row of the given quantity, and an scp_order with
     * the same id and billno. It returns the pur_order row id.
     */
    private long order(String billNo, int qty) {
        DynamicObject po = Store.add("pur_order", "billno", billNo, "supplier", sup1,
            "materialentry", List.of(row("qty", qty)));
        Store.add("scp_order", "id", po.getPkValue(), "billno", billNo);
        return po.getDynamicObjectCollection("materialentry").get(0).getLong("id");
    }

    /**
     * Stores an audited bill (status C) with one material row. The row's settlement org is always
     * org1 and its supplier is sup, while org sets the header org. An empty poNo with row 0 gives
     * an unlinked bill such as a claim.
     */
    private void bill(String entity, String billNo, String date, DynamicObject org, DynamicObject sup, String poNo,
        long poRow, int qty, int amount) throws Exception {
        Store.add(entity, "billno", billNo, "billstatus", "C", "billdate", new SimpleDateFormat("yyyy-MM-dd").parse(date),
            "org", org, "curr", cny, "loccurr", cny, "materialentry", List.of(row("material", mat, "qty", qty,
                "taxamount", amount, "entrysettleorg", org1, "settlesup", sup, "pobillno", poNo, "poentryid", poRow)));
    }

    /**
     * Stores an audited shipment whose single row is linked to the order row.
     */
    private void out(String billNo, long poRow, int qty, int amount) {
        Store.add("scp_saloutstock", "billno", billNo, "billstatus", "C",
            "materialentry", List.of(row("poentryid", poRow, "qty", qty, "taxamount", amount)));
    }

    /**
     * Builds an ordered map from alternating keys and values. Keys must be Strings and the count
     * must be even, or a cast or index error is thrown.
     */
    private static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String)kv[i], kv[i + 1]);
        }
        return m;
    }

    private static DynamicObjectCollection sums(View v) {
        return v.getModel().getEntryEntity(SUM);
    }

    /**
     * Returns the index of the summary row whose supplier id equals sup's, or -1 when none does.
     */
    private static int sumRow(View v, DynamicObject sup) {
        for (int i = 0; i < sums(v).size(); i++) {
            if (sums(v).get(i).getDynamicObject("supplier").getPkValue().equals(sup.getPkValue())) {
                return i;
            }
        }
        return -1;
    }

    private static List<String> billNos(View v) {
        List<String> nos = new ArrayList<>();
        v.getModel().getEntryEntity(DETAIL).forEach(r -> nos.add(r.getString("billno3")));
        return nos;
    }

    /**
     * Selects the detail row before clicking its link.
     */
    private static void link(View v, String field, int row) {
        v.selectRows(DETAIL, row);
        v.clickLink(DETAIL, field, row);
    }

    private static FormShowParameter last(View v) {
        // Returns the most recently shown form, and fails when none was shown.
        return v.shownForms.get(v.shownForms.size() - 1);
    }

    private static String day(DynamicObject o, String field) {
        return new SimpleDateFormat("yyyy-MM-dd").format(o.getDate(field));
    }

    private static List<String> cells(Row row) {
        List<String> cells = new ArrayList<>();
        row.forEach(c -> cells.add(c.getStringCellValue()));
        return cells;
    }

    /**
     * Compares with compareTo, so 93 and 93.00 count as equal; the field name serves as the
     * failure message.
     */
    private static void assertAmounts(DynamicObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            assertEquals(0, new BigDecimal(kv[i + 1].toString()).compareTo(o.getBigDecimal((String)kv[i])), (String)kv[i]);
        }
    }
}
