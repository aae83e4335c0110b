/*
 * Checks the sales return toolbar buttons that close and reopen the check status on selected entry
 * rows. bill() builds one row per given check status, and stored() reads the saved statuses back
 * in row order. The tests cover the processed-row count, the refusal when the bill status is not
 * C, an empty selection, and selections whose rows all need no change.
 */
package kd.scm.scp.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import hoststub.Host;
import hoststub.Store;
import hoststub.View;

class ScpSalReturnEditTest {

    @BeforeEach
    void clear() {
        Store.clear();
    }

    /**
     * Each check status given adds one entry row, in order.
     */
    private static DynamicObject bill(String status, String... checks) {
        return Store.add("scp_salreturn", "billstatus", status, "materialentry",
                Stream.of(checks).map(c -> Map.of("checkstatus", c)).toList());
    }

    private static List<String> stored(DynamicObject bill) {
        return Store.rows("scp_salreturn").get(bill.getPkValue()).getDynamicObjectCollection("materialentry")
                .stream().map(r -> r.getString("checkstatus")).toList();
    }

    @Test
    void closeSelectedRowsSavesAndCounts() {
        // Rows 0 and 2 are selected, but row 2 is already B, so only row 0 changes and the count
        // is 1.
        DynamicObject bill = bill("C", "A", "A", "B");
        View view = Host.openBill("scp_salreturn", bill.getPkValue());
        view.selectRows("materialentry", 0, 2);
        view.clickItem("bar_checkclose");
        assertEquals(List.of("对账状态关闭成功，共处理了1笔分录。"), view.confirms);
        assertEquals(List.of("B", "A", "B"), stored(bill));

        // Both rows go from B to A, so the count is 2.
        DynamicObject other = bill("C", "B", "B");
        view = Host.openBill("scp_salreturn", other.getPkValue());
        view.selectRows("materialentry", 0, 1);
        view.clickItem("bar_checkopen");
        assertEquals(List.of("对账状态开启成功，共处理了2笔分录。"), view.confirms);
        assertEquals(List.of("A", "A"), stored(other));
    }

    @Test
    void notAuditedIsRefused() {
        // billstatus B is refused with a tip, no confirm is shown, and the row keeps A.
        DynamicObject bill = bill("B", "A");
        View view = Host.openBill("scp_salreturn", bill.getPkValue());
        view.selectRows("materialentry", 0);
        view.clickItem("bar_checkclose");
        assertTrue(view.tips.get(0).startsWith("只有单据状态为已审核"));
        assertTrue(view.confirms.isEmpty());
        assertEquals(List.of("A"), stored(bill));
    }

    @Test
    void noSelectionPromptsAndRowsInStateAreSkipped() {
        DynamicObject bill = bill("C", "A", "B");
        View view = Host.openBill("scp_salreturn", bill.getPkValue());
        // With no selection, a prompt is shown and nothing is saved.
        view.clickItem("bar_checkclose");
        assertEquals(List.of("请选择待更新的分录，可以多选或全选。"), view.confirms);
        // Row 1 is already B, so no selected row qualifies; that message is the second confirm,
        // and the rows stay A and B.
        view.selectRows("materialentry", 1);
        view.clickItem("bar_checkclose");
        assertEquals("没有符合条件的分录，请重新选择后再更新。", view.confirms.get(1));
        assertEquals(List.of("A", "B"), stored(bill));
    }
}
