/*
 * Opens several general forms through Host after clearing the Store. It then checks the loaded
 * entry rows, the combo items and the recorded control calls.
 */
package kd.scm.scp.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import hoststub.Host;
import hoststub.Store;
import hoststub.View;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;

class GeneralFormTest {

    @BeforeEach
    void setUp() {
        Store.clear();
    }

    @Test
    void inventoryLogOfSupplierMaterialAndOrg() {
        long sup = Store.add("bd_supplier").getLong("id");
        long mat = Store.add("bd_material").getLong("id");
        long org = Store.add("bos_org").getLong("id");
        long org2 = Store.add("bos_org").getLong("id");
        Store.add("scp_inventorylog_record", "supplier", sup, "material", mat, "org", org, "operation", "old",
            "modifier", "u1", "updatetime", new Date(1000));
        Store.add("scp_inventorylog_record", "supplier", sup, "material", mat, "org", org, "operation", "new",
            "modifier", "u2", "updatetime", new Date(2000));
        Store.add("scp_inventorylog_record", "supplier", sup, "material", mat, "org", org2, "operation", "org2",
            "modifier", "u3", "updatetime", new Date(3000));
        View view = Host.openForm("scp_inventorylog", Map.of("supplier", sup, "material", mat, "org", org));
        // Only org's records appear, newest update time first (2000 before 1000), and org2's
        // record is left out.
        assertEquals(List.of("new", "old"), operations(view));
        view = Host.openForm("scp_inventorylog", Map.of("supplier", sup, "material", mat));
        // Without an org parameter, the entry stays empty.
        assertEquals(List.of(), operations(view));
    }

    private static List<String> operations(View view) {
        // Reads the operation field of each entry row in display order.
        return view.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("operation"))
            .collect(Collectors.toList());
    }

    @Test
    void moduleDeliveryAndComponentFormsOpen() {
        // Each bill form must load the billno it was stored with.
        for (String form : new String[]{"scp_moduledelivery", "scp_module"}) {
            Object pk = Store.add(form, "billno", form + "-1").getPkValue();
            assertEquals(form + "-1", Host.openBill(form, pk).getModel().getValue("billno"));
        }
    }

    @Test
    void consumptionParameterListsConversionRules() {
        View view = Host.openForm("scp_modulecosbillparam", Map.of());
        // All three combos must list the same two conversion rules, as caption:value pairs in this
        // order.
        for (String key : new String[]{"consumemomentbotp", "backconsumemomentbotp", "shortconsumemomentbotp"}) {
            ComboEdit combo = view.getControl(key);
            assertEquals(List.of("采购订单生成组件消耗单:2000716804980439040", "采购订单生成组件短缺消耗单:2000890605101873152"),
                combo.getComboItems().stream().map(i -> i.getCaption() + ":" + i.getValue()).collect(Collectors.toList()));
        }
    }

    @Test
    void changeOrderRateScaleFollowsCurrency() {
        DynamicObject curr = Store.add("bd_currency", "priceprecision", 6);
        View view = Host.openBill("scp_xorder", Store.add("scp_xorder", "curr", curr).getPkValue());
        // A currency with price precision 6 sets scale 6 on the taxrate and dctrate columns, in
        // that order.
        assertEquals(List.of("materialentry:setColEditorProp:taxrate:sc:6", "materialentry:setColEditorProp:dctrate:sc:6"),
            calls(view));
        assertNull(view.getFormShowParameter().getCustomParam("ischange"));
        // An order without a currency makes no column editor calls.
        assertEquals(List.of(), calls(Host.openBill("scp_xorder", Store.add("scp_xorder").getPkValue())));
    }

    private static List<String> calls(View view) {
        // Joins the parts of each recorded control call with colons, so one call reads
        // materialentry:setColEditorProp:taxrate:sc:6.
        return view.controlMethods.stream().map(c -> List.of(c).stream().map(String::valueOf)
            .collect(Collectors.joining(":"))).collect(Collectors.toList());
    }
}
