/*
 * Handles the revoke button on the list. The selected bills' primary keys and the list's bill form
 * id go to ScpBillRevokeHelper.revokeListBill, and any result it returns is shown before the list
 * is refreshed.
 */
package kd.scm.scp.formplugin.list;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.IListView;
import kd.scm.scp.business.ScpBillRevokeHelper;
import kd.scm.scp.formplugin.ScpCoreListPlugin;

public final class ScpModuleConsumeListPlugin extends ScpCoreListPlugin {

    @Override
    public void itemClick(final ItemClickEvent evt) {

        if ("bar_revoke".equals(evt.getItemKey())) {
            final IListView listView = (IListView) getView();
            final String entityNumber = listView.getBillFormId();
            final Object[] primaryKeyValues = listView.getSelectedRows().getPrimaryKeyValues();
            final OperationResult operationResult = ScpBillRevokeHelper.revokeListBill(primaryKeyValues, entityNumber);
            // A null result means nothing is shown and the list is not refreshed.
            if (operationResult != null) {
                listView.showOperationResult(operationResult);
                listView.invokeOperation("refresh");
            }
        }
    }
}
