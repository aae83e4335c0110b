/*
 * Lets a user close or reopen the reconciliation status of selected material rows on a bill form.
 * beforeItemClick cancels both toolbar items unless the bill status equals the audited value, and
 * itemClick then sends each item to checkClose with the target code and a localized action word.
 * checkClose writes that code into each selected row whose code differs, saves the whole bill when
 * at least one row changed, and reports how many rows it changed.
 */
package kd.scm.scp.formplugin;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

public class ScpSalReturnEditPlugin extends ScpCoreBillEditPlugin {

    /**
     * Toolbar item keys for closing and reopening. Both are checked in beforeItemClick and routed
     * in itemClick.
     */
    private static final String KEY_CLOSE = "bar_checkclose";
    private static final String KEY_OPEN = "bar_checkopen";
    private static final String BILLSTATUS = "billstatus";
    private static final String CHECKSTATUS = "checkstatus";
    private static final String ENTITYENTRY = "materialentry";
    /**
     * Reconciliation codes written into the checkstatus field of each row: A when reopening, B
     * when closing.
     */
    private static final String OPENSTATUS = "A";
    private static final String CLOSESTATUS = "B";

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        // A click with no item key is ignored instead of being compared.
        if (StringUtils.isEmpty(key)) {
            return;
        }
        if (key.equals(KEY_CLOSE) || key.equals(KEY_OPEN)) {
            DynamicObject currentObj = this.getModel().getDataEntity();
            String billStatus = currentObj.getString(BILLSTATUS);
            // Any status other than audited shows a tip and cancels the click, so itemClick never
            // reaches checkClose for an unaudited bill.
            if (!billStatus.equals(BillStatusEnum.AUDIT.getVal())) {
                this.getView().showTipNotification(ResManager.loadKDString("只有单据状态为已审核 的发货单才能进行关闭操作。", "ScpSalReturnEditPlugin_0",
                        "scm-scp-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Only the two reconciliation items are handled here. Other keys fall to default after the
        // parent has already processed the click.
        switch (itemKey) {
            case KEY_CLOSE:
                checkClose(CLOSESTATUS, ResManager.loadKDString("关闭", "ScpSalReturnEditPlugin_1", "scm-scp-formplugin",
                        new Object[0]));
                break;
            case KEY_OPEN:
                checkClose(OPENSTATUS, ResManager.loadKDString("开启", "ScpSalReturnEditPlugin_2", "scm-scp-formplugin",
                        new Object[0]));
                break;
            default:
                break;
        }
    }

    private void checkClose(String checkstatus, String operate) {
        // Passing true returns the full entity with its entry rows, which both the row comparison
        // and the later save use.
        DynamicObject mainDataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection rows = mainDataEntity.getDynamicObjectCollection(ENTITYENTRY);
        // A bill with no material rows is left unchanged and no message is shown.
        if (rows == null || rows.size() == 0) {
            return;
        }
        EntryGrid grid = this.getView().getControl(ENTITYENTRY);
        // The grid's selected indexes are used directly as positions in the rows collection.
        int[] selectRows = grid.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showConfirm(
                    ResManager.loadKDString("请选择待更新的分录，可以多选或全选。", "ScpSalReturnEditPlugin_3", "scm-scp-formplugin", new Object[0]),
                    MessageBoxOptions.OK);
            return;
        }
        int count = 0;
        for (int i = 0; i < selectRows.length; i++) {
            int index = selectRows[i];
            // Rows already at the target code are skipped and not counted. For example, closing
            // three selected rows where one is already B gives two setValue calls and a count of
            // 2.
            if (!((DynamicObject) rows.get(index)).getString(CHECKSTATUS).equals(checkstatus)) {
                this.getModel().setValue(CHECKSTATUS, checkstatus, index);
                count++;
            }
        }
        if (count == 0) {
            this.getView().showConfirm(
                    ResManager.loadKDString("没有符合条件的分录，请重新选择后再更新。", "ScpSalReturnEditPlugin_4", "scm-scp-formplugin", new Object[0]),
                    MessageBoxOptions.OK);
            return;
        } else {
            // The whole bill is saved at once. Clearing the changed flag afterwards stops the form
            // from treating the saved values as unsaved edits.
            SaveServiceHelper.save(mainDataEntity.getDynamicObjectType(), new Object[]{mainDataEntity});
            this.getModel().setDataChanged(false);
            // The message fills {0} with the action word and {1} with the number of rows that
            // changed.
            this.getView()
                    .showConfirm(
                            MessageFormat.format(
                                    ResManager.loadKDString("对账状态{0}成功，共处理了{1}笔分录。", "ScpSalReturnEditPlugin_5",
                                            "scm-scp-formplugin", new Object[0]),
                                    operate, count),
                            MessageBoxOptions.OK);
            return;
        }

    }

}
