/*
 * Base edit plugin for collaboration bills. After data binding it activates the tab given by
 * getStatusTabVal, which subclasses override. setIsPersentUnable stores the entry, the
 * present-flag field and the fields to lock, then locks those fields on every present row.
 * propertyChanged relocks a row whenever its present flag changes. Discount-rate scale setting is
 * passed on to ScpXOrderPlugin.
 */
package kd.scm.scp.formplugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.mvc.form.ClientViewProxy;

/**
 * 协同单据编辑插件基类
 */
public class ScpCoreBillEditPlugin extends AbstractBillPlugIn implements HyperLinkClickListener {

    /**
     * Default entry. setEntryKey and setIsPersentUnable replace it, and propertyChanged relocks
     * rows in whichever entry it names.
     */
    private String entryKey = "materialentry";
    /**
     * Stays null until setIsPersentUnable runs, so propertyChanged locks nothing before then.
     */
    private String presentField;
    private String[] presentLockFields;

    protected void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 切换到单据状态对应的页签
        String tabVal = getStatusTabVal();
        // A blank value, the default from getStatusTabVal, leaves the current tab as it is.
        if (StringUtils.isNotBlank(tabVal)) {
            ((ClientViewProxy) getView().getService(IClientViewProxy.class)).invokeControlMethod("tabap", "activeTab",
                    tabVal);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 分录行赠品标识变化时重新锁定该行
        if (presentField != null && presentField.equals(e.getProperty().getName())) {
            for (ChangeData change : e.getChangeSet()) {
                // Uses the fields from the last setIsPersentUnable call on every row in the change
                // set.
                lockPresentRow(entryKey, change.getRowIndex());
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
    }

    protected String getStatusTabVal() {
        return "";
    }

    /**
     * 赠品行的指定字段不可编辑，其余行可编辑
     */
    protected void setIsPersentUnable(String entryKey, String presentField, String... fields) {
        this.entryKey = entryKey;
        this.presentField = presentField;
        this.presentLockFields = fields;
        int rows = getModel().getEntryRowCount(entryKey);
        for (int row = 0; row < rows; row++) {
            lockPresentRow(entryKey, row);
        }
    }

    private void lockPresentRow(String entryKey, int row) {
        boolean present = getModel().getEntryRowEntity(entryKey, row).getBoolean(presentField);
        // Present rows are disabled and all other rows enabled, so clearing the flag makes the
        // fields editable again.
        getView().setEnable(!present, row, presentLockFields);
    }

    protected void setDiscountRateScale(Object curr, String entryKey, String fieldKey) {
        ScpXOrderPlugin.setDiscountRateScale(getView(), curr, entryKey, fieldKey);
    }
}
