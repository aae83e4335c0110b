/*
 * Revokes the selected receipt bills from the list's bar_revoke button. It passes their primary
 * keys and the list's bill form id to ScpBillRevokeHelper.revokeListBill, then shows the returned
 * result. Other buttons are not handled here.
 */
package kd.scm.scp.formplugin.list;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.IListView;
import kd.scm.scp.business.ScpBillRevokeHelper;
import kd.scm.scp.formplugin.ScpCoreListPlugin;

/**
 * 组件供货收货通知单列表插件
 *
 */
public final class ScpModuleReceiptListPlugin extends ScpCoreListPlugin {

    @Override
    public void itemClick(final ItemClickEvent evt) {

        if ("bar_revoke".equals(evt.getItemKey())) {
            final IListView listView = (IListView) getView();
            final String entityNumber = listView.getBillFormId();
            final Object[] primaryKeyValues = listView.getSelectedRows().getPrimaryKeyValues();
            final OperationResult operationResult = ScpBillRevokeHelper.revokeListBill(primaryKeyValues, entityNumber);
            // The refresh comes after the result so the list shows the bills as they are after
            // revoke; with a null result neither step runs.
            if (operationResult != null) {
                listView.showOperationResult(operationResult);
                listView.invokeOperation("refresh");
            }
        }
    }
}
