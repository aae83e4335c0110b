/*
 * Finds the downstream bills of purchase orders and builds the parameter that opens them.
 * trackDown queries the ids, and getShowParam then chooses between a single bill page and a
 * filtered list, both opened in a new main tab.
 */
package kd.scm.scp.formplugin.formhelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ScpOrderFormHelper {

    /**
     * 下游追溯：验收申请单或发货单
     */
    public static void trackDown(IFormView view, String operateKey, List<Long> orderIds) {
        // Any operate key other than acceptapplytrackdown falls back to the shipment entity.
        String entity = "acceptapplytrackdown".equals(operateKey) ? "scp_acceptapply" : "scp_saloutstock";
        // The set drops an id that comes back more than once and keeps the query's ascending id
        // order.
        Set<Long> ids = new LinkedHashSet<>(8);
        for (DynamicObject row : QueryServiceHelper.query(entity, "id",
                new QFilter[]{new QFilter("materialentry.srcbillid", "in", orderIds)}, "id")) {
            ids.add(row.getLong("id"));
        }
        // When there is no downstream bill, a message is shown and no form opens, so getShowParam
        // never gets an empty list from here.
        if (ids.isEmpty()) {
            view.showMessage(ResManager.loadKDString("该订单没有下游单据。", "ScpOrderFormHelper_0", "scm-scp-formplugin", new Object[0]));
            return;
        }
        view.showForm(getShowParam(entity, new ArrayList<>(ids)));
    }

    static FormShowParameter getShowParam(String entity, List<Long> ids) {
        // Exactly one id opens that bill in edit status. Two or more open bos_list filtered on the
        // ids, so ids [5, 9] give the filter id in (5, 9).
        if (ids.size() == 1) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(entity);
            bill.setBillStatus(BillOperationStatus.EDIT);
            bill.setPkId(ids.get(0));
            bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            return bill;
        }
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId(entity);
        list.setFormId("bos_list");
        list.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        list.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
        return list;
    }
}
