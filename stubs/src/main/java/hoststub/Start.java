// Stand-in for the host platform: the start; plays the host on the inventory log form.
package hoststub;

import java.text.SimpleDateFormat;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public final class Start {
    public static void main(String[] args) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        DynamicObject sup = Store.add("bd_supplier", "number", "S001", "name", "Supplier A");
        DynamicObject mat = Store.add("bd_material", "number", "M001", "name", "Material A");
        DynamicObject org = Store.add("bos_org", "name", "Org 1");
        DynamicObject user = Store.add("bos_user", "name", "zhang");
        String[][] logs = {{"2024-03-01 09:00", "stock 100"}, {"2024-03-05 14:30", "stock 80"}, {"2024-03-09 10:00", "stock 50"}};
        for (int i = 0; i < logs.length; i++) {
            Store.add("scp_inventorylog_record", "supplier", sup, "material", mat, "modifier", user,
                    "org", i < 2 ? org : Store.add("bos_org", "name", "Org 2"), "updatetime", f.parse(logs[i][0]), "operation", logs[i][1]);
        }
        View view = Host.openForm("scp_inventorylog", Map.of("supplier", sup.getPkValue(), "material", mat.getPkValue(), "org", org.getPkValue()));
        for (DynamicObject row : view.getModel().getEntryEntity("entryentity")) {
            System.out.println(f.format(row.getDate("updatetime")) + "  " + row.getString("operation") + "  "
                    + row.getDynamicObject("modifier").getString("name"));
        }
    }
}
