/*
 * Checks list filtering for the current user. Before each test, user 7 is made admin of partner
 * P1, and the order and blueprint lists are opened through Host with custom parameters.
 */
package kd.scm.scp.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import hoststub.Host;
import hoststub.Store;
import hoststub.View;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

class GeneralListTest {
    private DynamicObject partner;

    @BeforeEach
    void setUp() {
        Store.clear();
        partner = Store.add("bd_bizpartner", "name", "P1");
        Store.add("bos_bizpartneruser", "bizpartner", partner, "user", 7L, "isadmin", "1");
        RequestContext.get().setCurrUserId(7L);
    }

    @AfterEach
    void tearDown() {
        // Sets the current user back to 1, so that later tests do not run as user 7.
        RequestContext.get().setCurrUserId(1L);
    }

    private static List<String> billnos(View list) {
        return list.listRows().stream().map(r -> r.getString("billno")).sorted().collect(Collectors.toList());
    }

    @Test
    void orderListNarrowsByMenuType() {
        // Each row gives a business type id, its number and the billno of the one order that uses
        // it.
        Object[][] types = {{688852433954466816L, "VMI01", "O-VMI"}, {691915699186345984L, "REVMI01", "O-REVMI"},
            {1L, "604001", "O-PMOM"}, {2L, "WX110-01", "O-CPOM"}, {3L, "110", "O-STD"}};
        for (Object[] t : types) {
            DynamicObject type = Store.add("bd_biztype", "id", t[0], "number", t[1]);
            Store.add("scp_order", "billno", t[2], "businesstype", type);
        }
        // Each known menu type narrows the list to its single matching order.
        assertEquals(List.of("O-VMI"), billnos(Host.openList("scp_order", Map.of("menuType", "VMI"))));
        assertEquals(List.of("O-REVMI"), billnos(Host.openList("scp_order", Map.of("menuType", "REVMI"))));
        assertEquals(List.of("O-PMOM"), billnos(Host.openList("scp_order", Map.of("menuType", "PMOM"))));
        assertEquals(List.of("O-CPOM"), billnos(Host.openList("scp_order", Map.of("menuType", "CPOM"))));
        // An unknown menu type applies no narrowing, so all five orders show.
        assertEquals(5, Host.openList("scp_order", Map.of("menuType", "OTHER")).listRows().size());
    }

    @Test
    void blueprintsOfTheUsersPartners() {
        DynamicObject other = Store.add("bd_bizpartner", "name", "P2");
        // Only BP-OK combines status C, enable 1 and the user's own partner. Each of the others
        // differs in exactly one of these.
        addBlueprint("BP-OK", "C", "1", partner);
        addBlueprint("BP-SAVED", "A", "1", partner);
        addBlueprint("BP-DISABLED", "C", "0", partner);
        addBlueprint("BP-OTHER", "C", "1", other);
        assertEquals(List.of("BP-OK"), numbers(Host.openList("scp_blueprint", Map.of())));
        RequestContext.get().setCurrUserId(8L);
        // User 8 belongs to no partner, so the list is empty.
        assertEquals(List.of(), numbers(Host.openList("scp_blueprint", Map.of())));

        View tree = Host.openForm("scp_blueprinttpltree", Map.of());
        // The template tree must hide all three editing buttons.
        assertFalse(tree.isVisible("btnnew") || tree.isVisible("btnedit") || tree.isVisible("btndel"));
    }

    private static void addBlueprint(String number, String status, String enable, DynamicObject bizpartner) {
        DynamicObject bp = Store.add("scp_blueprint", "number", number, "status", status, "enable", enable);
        // The partner sits on a supplierentry row, so the blueprint is saved again after the row
        // is added.
        bp.getDynamicObjectCollection("supplierentry").addNew().set("bizpartner", bizpartner);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{bp});
    }

    private static List<String> numbers(View list) {
        return list.listRows().stream().map(r -> r.getString("number")).collect(Collectors.toList());
    }
}
