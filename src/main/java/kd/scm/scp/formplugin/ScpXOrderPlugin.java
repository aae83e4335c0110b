/*
 * Sets the decimal scale of the taxrate and dctrate columns in the material entry grid from the
 * bill's currency once data is bound. setDiscountRateScale reads priceprecision from a currency
 * object, falling back to 4, and passes that scale to the client grid as a column editor property.
 * preOpenForm is overridden with an empty body.
 */
package kd.scm.scp.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.mvc.form.ClientViewProxy;
import kd.mpscmm.msbd.changemodel.formplugin.XBillChangePlugin;

public class ScpXOrderPlugin extends XBillChangePlugin {

	/**
	 * The body is empty and super is not called, so this form does nothing at pre-open time.
	 */
	@Override
    public void preOpenForm(PreOpenFormEventArgs e) {

    }

    @Override
    public void afterBindData(EventObject e) {
        // When no currency is set, the scale of neither column is changed.
        Object curr = this.getModel().getValue("curr");
        if (curr != null) {
            setDiscountRateScale(getView(), curr, "materialentry", "taxrate");
            setDiscountRateScale(getView(), curr, "materialentry", "dctrate");
        }
    }

    /**
     * 设置折扣率的精度
     * @param newValue 币种
     * @param entryKey 明细key
     * @param fieldKey 折扣率字段key
     */
    static void setDiscountRateScale(IFormView view, Object newValue, String entryKey, String fieldKey) {
        // The default of 4 applies when the value is not a DynamicObject. A currency with
        // priceprecision 2 sets the scale to 2 instead.
        int priceRecision = 4;
        if (newValue instanceof DynamicObject) {
            // 币种变化
            DynamicObject settleCurrency = (DynamicObject) newValue;
            priceRecision = settleCurrency.getInt("priceprecision");
        }
        ClientViewProxy clientViewProxy = (ClientViewProxy) view.getService(IClientViewProxy.class);
        // The scale reaches the client as the sc editor property of the given column. No model
        // values are set here.
        clientViewProxy.invokeControlMethod(entryKey, "setColEditorProp", new Object[] { fieldKey, "sc", priceRecision });
    }

}
