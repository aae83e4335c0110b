/*
 * Lets a supplier start a change of an order. permissionValid reads the purchase-side parameter
 * supinitiatechange and returns an empty string when it is true, or a refusal message otherwise,
 * so callers check for an empty string before calling initiateChangeOp. initiateChangeOp copies
 * the order into a new scp_xorder, saves it with status A and a link back to the order, and opens
 * it for editing in a new main tab.
 */
package kd.scm.scp.common.util;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.ParamUtil;

/**
 * 供应商发起订单变更
 */
public class ScpSupInitiateChangeUtil {

    /** 采购方应用参数：允许供应商发起订单变更 */
    private static final String PUR_APP = "eae607fb000143ac";

    public static String permissionValid() {
        // Any value other than the text true counts as not allowed. A missing parameter becomes
        // "null" through String.valueOf, which parses as false.
        if (Boolean.parseBoolean(String.valueOf(ParamUtil.getParamObj(PUR_APP, "supinitiatechange")))) {
            return "";
        }
        return ResManager.loadKDString("采购方未允许供应商发起订单变更。", "ScpSupInitiateChangeUtil_0", "scm-scp-formplugin", new Object[0]);
    }

    /**
     * 由订单生成变更单并打开
     */
    public static void initiateChangeOp(DynamicObject order, IFormView view) {
        DynamicObject xorder = BusinessDataServiceHelper.newDynamicObject("scp_xorder");
        // Copies first, so the billstatus and sourcebillid set next override any copied values.
        copy(order, xorder);
        xorder.set("billstatus", "A");
        xorder.set("sourcebillid", order.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{xorder});
        BillShowParameter param = new BillShowParameter();
        param.setFormId("scp_xorder");
        param.setPkId(xorder.getPkValue());
        param.setBillStatus(BillOperationStatus.EDIT);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(param);
    }

    /**
     * Walks the target's properties and reads each one from the source by the same name. id and
     * null values are skipped, so the copy keeps its own id. Entry collections are copied row by
     * row through recursion into new rows.
     */
    private static void copy(DynamicObject src, DynamicObject dest) {
        for (IDataEntityProperty prop : dest.getDataEntityType().getProperties()) {
            Object value = src.get(prop.getName());
            if ("id".equals(prop.getName()) || value == null) {
                continue;
            }
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = dest.getDynamicObjectCollection(prop.getName());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject newRow = rows.addNew();
                    copy(row, newRow);
                    // Set after the recursive copy, so each new row points to its source row's key
                    // even if a sourceentryid was copied.
                    newRow.set("sourceentryid", row.getPkValue());
                }
            } else {
                dest.set(prop.getName(), value);
            }
        }
    }
}
