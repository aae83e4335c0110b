/*
 * Fills the message field from the caller's custom parameter when the data is created, then reacts
 * to toolbar clicks.
 */
package kd.scm.scp.formplugin;

import java.util.EventObject;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 草稿单据确认界面：显示提示信息，确认时向父界面返回"enter"
 */
public class ScpDraftBillConfirmPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        getModel().setValue("message", getView().getFormShowParameter().getCustomParam("message"));
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        if ("btnok".equals(e.getItemKey())) {
            getView().returnDataToParent("enter");
        }
        // This runs for every toolbar item, so any button other than btnok closes the dialog
        // without returning data.
        getView().close();
    }
}
