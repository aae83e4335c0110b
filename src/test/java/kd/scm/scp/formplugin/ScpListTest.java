/*
 * Opens supplier-side lists through the host stub, mostly as user 7, and checks the rows each list
 * shows and its revoke, enable and disable actions. setUp links users 7 and 8 as admins of p1 and
 * p2, whose suppliers are s1 and s2. revoke() opens a list, selects the given bills and clicks
 * revoke. Outcomes are read back from the store by status() or from the list's recorded results,
 * tips and messages.
 */
package kd.scm.scp.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

class ScpListTest {
    private DynamicObject p1, p2, s1, s2;

    @BeforeEach
    void setUp() {
        Store.clear();
        p1 = Store.add("bd_bizpartner", "name", "P1");
        p2 = Store.add("bd_bizpartner", "name", "P2");
        s1 = Store.add("bd_supplier", "bizpartner", p1);
        s2 = Store.add("bd_supplier", "bizpartner", p2);
        Store.add("bos_bizpartneruser", "bizpartner", p1, "user", 7L, "isadmin", "1");
        Store.add("bos_bizpartneruser", "bizpartner", p2, "user", 8L, "isadmin", "1");
        RequestContext.get().setCurrUserId(7L);
    }

    private static List<String> nos(View list, String field) {
        return list.listRows().stream().map(r -> r.getString(field)).sorted().collect(Collectors.toList());
    }

    private static String status(String entity, DynamicObject bill) {
        return Store.rows(entity).get(bill.getPkValue()).getString("billstatus");
    }

    private static View revoke(String entity, DynamicObject... bills) {
        // An empty map passes no custom parameters; with no bills given, nothing is selected.
        View list = Host.openList(entity, Map.of());
        list.selectPks(java.util.Arrays.stream(bills).map(DynamicObject::getPkValue).toArray());
        list.clickItem("bar_revoke");
        return list;
    }

    @Test
    void deliveryListRevokesSelectedBill() {
        // D2 belongs to s2, outside user 7's partner, so only D1 is listed; revoking it from B
        // yields A, one operation result and a refresh.
        DynamicObject d1 = Store.add("scp_saloutstock", "billno", "D1", "supplier", s1, "billstatus", "B");
        Store.add("scp_saloutstock", "billno", "D2", "supplier", s2);
        View list = revoke("scp_saloutstock", d1);
        assertEquals(List.of("D1"), nos(list, "billno"));
        assertEquals("A", status("scp_saloutstock", d1));
        assertEquals(1, list.operationResults.size());
        assertEquals(List.of("refresh"), list.invokedOperations);
    }

    @Test
    void deliveryListKeepsSalespersonScopeAndTarbilltype() {
        // User 7 is an enabled salesperson of p1, so the list narrows to bills with that
        // salesperson, and D3 is left out by its tarbilltype "2" in both cases. Once that
        // salesperson is disabled, D2 shows as well.
        DynamicObject me = Store.add("scp_bizperson", "bizpartner", p1, "user", 7L, "enable", "1");
        DynamicObject other = Store.add("scp_bizperson", "bizpartner", p1, "user", 9L);
        Store.add("scp_saloutstock", "billno", "D1", "supplier", s1, "salesperson", me);
        Store.add("scp_saloutstock", "billno", "D2", "supplier", s1, "salesperson", other);
        Store.add("scp_saloutstock", "billno", "D3", "supplier", s1, "salesperson", me, "tarbilltype", "2");
        assertEquals(List.of("D1"), nos(Host.openList("scp_saloutstock", Map.of()), "billno"));
        me.set("enable", "0");
        Store.save(me);
        assertEquals(List.of("D1", "D2"), nos(Host.openList("scp_saloutstock", Map.of()), "billno"));
    }

    @Test
    void batchRevokeFollowsAutoReceipt() {
        // With the auto-receipt parameter "true", revoking two bills at once is refused with a tip
        // and d1 stays C, while a single bill still revokes. With "false", both revoke in one
        // operation, d1 from C to B and d2 from B to A.
        DynamicObject param = Store.add("scm_appparam", "appid", "eae607fb000143ac", "paramkey", "isautoreceive", "paramvalue", "true");
        DynamicObject d1 = Store.add("scp_saloutstock", "billno", "D1", "supplier", s1, "billstatus", "C");
        DynamicObject d2 = Store.add("scp_saloutstock", "billno", "D2", "supplier", s1, "billstatus", "B");
        View list = revoke("scp_saloutstock", d1, d2);
        assertEquals(1, list.tips.size());
        assertTrue(list.tips.get(0).contains("不允许批量撤销"));
        assertEquals("C", status("scp_saloutstock", d1));
        revoke("scp_saloutstock", d2);
        assertEquals("A", status("scp_saloutstock", d2));
        param.set("paramvalue", "false");
        Store.save(param);
        Store.rows("scp_saloutstock").get(d2.getPkValue()).set("billstatus", "B");
        list = revoke("scp_saloutstock", d1, d2);
        assertEquals(List.of(), list.tips);
        assertEquals("B", status("scp_saloutstock", d1));
        assertEquals("A", status("scp_saloutstock", d2));
        assertEquals(1, list.operationResults.size());
        assertEquals(2, list.operationResults.get(0).getSuccessPkIds().size());
        // With nothing selected, no operation runs and no refresh is invoked.
        list = revoke("scp_saloutstock");
        assertEquals(List.of(), list.operationResults);
        assertEquals(List.of(), list.invokedOperations);
    }

    @Test
    void componentListsRevokeAuditedAndSubmittedBills() {
        for (String entity : new String[]{"scp_modulereceipt", "scp_moduleconsume"}) {
            // Each component list shows only s1's bills; revoke moves C to B and B to A in one
            // successful result, and an empty selection runs nothing.
            DynamicObject audited = Store.add(entity, "billno", "R1", "supplier", s1, "billstatus", "C");
            DynamicObject submitted = Store.add(entity, "billno", "R2", "supplier", s1, "billstatus", "B");
            Store.add(entity, "billno", "R3", "supplier", s2, "billstatus", "B");
            View list = revoke(entity, audited, submitted);
            assertEquals(List.of("R1", "R2"), nos(list, "billno"));
            assertEquals("B", status(entity, audited));
            assertEquals("A", status(entity, submitted));
            assertEquals(1, list.operationResults.size());
            assertTrue(list.operationResults.get(0).isSuccess());
            assertEquals(List.of(), revoke(entity).operationResults);
        }
    }

    @Test
    void componentDeliveryListHidesWrittenOffBills() {
        Store.add("scp_moduledelivery", "billno", "M1", "supplier", s1);
        // writeoffflag "1" hides M2, and M3 and C2 belong to s2, so each list keeps one row.
        Store.add("scp_moduledelivery", "billno", "M2", "supplier", s1, "writeoffflag", "1");
        Store.add("scp_moduledelivery", "billno", "M3", "supplier", s2);
        Store.add("scp_module", "billno", "C1", "supplier", s1);
        Store.add("scp_module", "billno", "C2", "supplier", s2);
        assertEquals(List.of("M1"), nos(Host.openList("scp_moduledelivery", Map.of()), "billno"));
        assertEquals(List.of("C1"), nos(Host.openList("scp_module", Map.of()), "billno"));
    }

    @Test
    void salespersonListScopeAndEnable() {
        // Without isPurchaser each user sees only their own partner's salespersons; with
        // isPurchaser "true" both show.
        DynamicObject a = Store.add("scp_bizperson", "number", "A", "bizpartner", p1, "enable", "0");
        DynamicObject b = Store.add("scp_bizperson", "number", "B", "bizpartner", p2, "enable", "0");
        assertEquals(List.of("A"), nos(Host.openList("scp_bizperson", Map.of()), "number"));
        RequestContext.get().setCurrUserId(8L);
        assertEquals(List.of("B"), nos(Host.openList("scp_bizperson", Map.of()), "number"));
        RequestContext.get().setCurrUserId(7L);
        View all = Host.openList("scp_bizperson", Map.of("isPurchaser", "true"));
        assertEquals(List.of("A", "B"), nos(all, "number"));
        all.selectPks(a.getPkValue());
        // User 7 administers p1, so enabling A succeeds. A disable over A and B is refused as a
        // whole with the not-admin message, and A stays enabled. Enabling B alone leaves it at
        // "0", and by the end, after the empty selection, two messages have been shown.
        all.clickItem("tblenable");
        assertEquals("1", Store.rows("scp_bizperson").get(a.getPkValue()).getString("enable"));
        all.selectPks(a.getPkValue(), b.getPkValue());
        all.clickItem("tbldisable");
        assertEquals(List.of("不是供应商管理员，不允许“启用”或“禁用”协同业务员。"), all.messages);
        assertEquals("1", Store.rows("scp_bizperson").get(a.getPkValue()).getString("enable"));
        all.selectPks(b.getPkValue());
        all.clickItem("tblenable");
        assertEquals("0", Store.rows("scp_bizperson").get(b.getPkValue()).getString("enable"));
        all.selectPks();
        all.clickItem("tblenable");
        assertEquals(2, all.messages.size());
    }
}
