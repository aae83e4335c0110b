/*
 * Opens the logistics query form, either with bill ids and a supplier-side flag or empty for a
 * panel search. The tests check which delivery bills appear as billno:logisticsno pairs, the
 * message shown when nothing appears, and the supplier F7 scope for the current user.
 */
package kd.scm.scp.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import hoststub.Host;
import hoststub.Store;
import hoststub.View;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

class ScpListLogisticsTest {
    private DynamicObject s1, s2, d1, d2, d3;

    @BeforeEach
    void setUp() {
        Store.clear();
        DynamicObject p1 = Store.add("bd_bizpartner", "name", "P1");
        DynamicObject p2 = Store.add("bd_bizpartner", "name", "P2");
        s1 = Store.add("bd_supplier", "bizpartner", p1);
        s2 = Store.add("bd_supplier", "bizpartner", p2);
        // User 7, made current below, is linked to p1 only, so on the supplier side only s1's
        // bills and s1 itself are visible.
        Store.add("bos_bizpartneruser", "bizpartner", p1, "user", 7L);
        RequestContext.get().setCurrUserId(7L);
        d1 = Store.add("scp_saloutstock", "billno", "D1", "supplier", s1, "bizpartner", p1, "logisticscompany", "SF", "logisticsno", "SF001");
        // d2 has no logistics fields, so it never appears as a row.
        d2 = Store.add("scp_saloutstock", "billno", "D2", "supplier", s1, "bizpartner", p1);
        d3 = Store.add("scp_saloutstock", "billno", "D3", "supplier", s2, "bizpartner", p2, "logisticscompany", "EMS", "logisticsno", "EMS9");
    }

    private static List<String> shown(View form) {
        // Sorting the strings makes the assertions independent of row order.
        return form.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("billno") + ":" + r.getString("logisticsno")).sorted().collect(Collectors.toList());
    }

    private View open(boolean fromSupplier, DynamicObject... bills) {
        List<Object> ids = java.util.Arrays.stream(bills).map(DynamicObject::getPkValue).collect(Collectors.toList());
        return Host.openForm("scp_logisticsquery", Map.of("pkidcoll", ids, "isFromSupplier", fromSupplier));
    }

    @Test
    void showsLogisticsOfTheBills() {
        // d2 is dropped and row 0 holds d1 with its supplier s1; no message is shown when at least
        // one row appears.
        View form = open(false, d1, d2, d3);
        assertEquals(List.of("D1:SF001", "D3:EMS9"), shown(form));
        assertEquals(s1.getPkValue(), form.getModel().getEntryRowEntity("entryentity", 0).getDynamicObject("supplier").getPkValue());
        assertEquals(List.of(), form.messages);
    }

    @Test
    void billWithoutLogisticsShowsMessage() {
        View form = open(false, d2);
        assertEquals(List.of(), shown(form));
        assertEquals(List.of("单据没有对应的物流信息，可使用查询面板查询其他物流信息。"), form.messages);
    }

    @Test
    void supplierUserSeesOnlyTheirPartners() {
        // From the supplier side, d3 belongs to p2, which user 7 is not linked to, so it is
        // filtered out, and d3 alone yields the no-logistics message.
        assertEquals(List.of("D1:SF001"), shown(open(true, d1, d3)));
        assertEquals(List.of("单据没有对应的物流信息，可使用查询面板查询其他物流信息。"), open(true, d3).messages);
    }

    @Test
    void panelQueryShowsMatchesOrClears() {
        View form = Host.openForm("scp_logisticsquery", Map.of());
        form.setValue("flogisticsno", "EMS9");
        form.click("btnquery");
        assertEquals(List.of("D3:EMS9"), shown(form));
        // Clearing the number and choosing s1 shows only D1, because d2 has no logistics number;
        // adding an unknown number with s1 still set empties the list and shows the no-data
        // message.
        form.setValue("flogisticsno", "");
        form.setValue("fsupplier", s1.getPkValue());
        form.click("btnquery");
        assertEquals(List.of("D1:SF001"), shown(form));
        form.setValue("flogisticsno", "NOPE");
        form.click("btnquery");
        assertEquals(List.of(), shown(form));
        assertEquals(List.of("没有查询到数据，重新输入查询条件。"), form.messages);
    }

    private static List<Object> suppliers(View form) {
        // Opens the F7 of fsupplier and returns its suppliers' pks, sorted.
        return Host.open(form.f7("fsupplier")).listRows().stream().map(DynamicObject::getPkValue).sorted().collect(Collectors.toList());
    }

    @Test
    void supplierF7ListsOnlyTheirSuppliers() {
        assertEquals(List.of(s1.getPkValue()), suppliers(open(true)));
        assertEquals(List.of(s1.getPkValue(), s2.getPkValue()), suppliers(open(false)));
    }
}
