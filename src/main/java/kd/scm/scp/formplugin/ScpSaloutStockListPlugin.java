/*
 * Adapts the delivery bill list in three ways: it blocks batch revoke, it runs revoke itself, and
 * it narrows the list query. beforeItemClick runs first and cancels revoke for more than one
 * selected row when the isautoreceive parameter is on. itemClick passes the selected primary keys
 * to ScpBillRevokeHelper, then shows the operation result and refreshes the list. setFilter adds
 * its conditions on top of those the parent sets.
 */
package kd.scm.scp.formplugin;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.ParamUtil;
import kd.scm.scp.business.ScpBillRevokeHelper;
import kd.scm.scp.common.util.ScpBillOfBizPersonFilter;

/**
 * 发货单列表插件
 * 
 */
public final class ScpSaloutStockListPlugin extends ScpCoreListPlugin  {

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
        super.beforeItemClick(e);

        String key = e.getItemKey();
        BillList list = (BillList) this.getView().getControl("billlistap");
        Object[] pks = list.getSelectedRows().getPrimaryKeyValues();
        // The check covers only the revoke item with more than one selected row. A single row
        // passes even when auto-receive is on.
        if (pks != null && pks.length > 1 && getIsAutoReceive() && "bar_revoke".equals(key)) {
            // 批量撤销
            this.getView().showTipNotification(ResManager.loadKDString("采购方已启动自动收货功能，不允许批量撤销发货，请选择一张单进行操作。", "ScpSaloutStockListPlugin_1",
                    "scm-scp-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("bar_revoke".equals(evt.getItemKey())) {
            IListView listView = (IListView) this.getView();
            String entityNumber = listView.getBillFormId();
            Object[] primaryKeyValues = listView.getSelectedRows().getPrimaryKeyValues();
            // A null result shows nothing and skips the refresh. Otherwise the result is shown and
            // the list reloaded so that it reflects the revoked rows.
            OperationResult operationResult = ScpBillRevokeHelper.revokeListBill(primaryKeyValues, entityNumber);
            if (operationResult != null) {
                listView.showOperationResult(operationResult);
                listView.invokeOperation("refresh");
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> filterArrayList = e.getQFilters();
        // Person-based filters from ScpBillOfBizPersonFilter are added to the parent's filters,
        // and rows whose tarbilltype is 2 are left out.
        filterArrayList.addAll(ScpBillOfBizPersonFilter.salOutStockFilter());
        QFilter qf = new QFilter("tarbilltype", "<>", "2");
        filterArrayList.add(qf);
    }

    private static Boolean getIsAutoReceive() {
        // String.valueOf followed by Boolean.valueOf gives true only when the value's text is
        // "true", ignoring case. A missing parameter gives false.
        Object isAutoReceive = ParamUtil.getParamObj("eae607fb000143ac", "isautoreceive");
        if (isAutoReceive != null) {
            return Boolean.valueOf(String.valueOf(isAutoReceive));
        }
        return false;
    }

}
