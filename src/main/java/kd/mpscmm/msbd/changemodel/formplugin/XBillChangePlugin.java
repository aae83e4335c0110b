/*
 * Bill edit plugin that, before the form opens, puts the custom parameter ischange with the value
 * "true" on the form's show parameters.
 */
package kd.mpscmm.msbd.changemodel.formplugin;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.events.PreOpenFormEventArgs;

/**
 * 变更单编辑插件基类
 */
public class XBillChangePlugin extends AbstractBillPlugIn {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 标记为变更单界面
        this.getView().getFormShowParameter().getCustomParams().put("ischange", "true");
    }
}
