/*
 * Checks a price edit on an entry row against that row's discount. A tax-included price is first
 * turned into a net price with the row's tax rate, and then the discount is applied. When the
 * result is negative the user sees a tip and the old value is restored.
 */
package kd.scm.scp.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.scm.common.util.CommonUtil;

public class ScpCheckDiscounttype {

    // A changed price (with or without tax) is refused when the row's discount would take the unit price
    // below zero: type A (dctrate = rate in %) or B (dctrate = discount per unit).
    public static boolean checkIsCompliance(IFormView view, String field, Object newValue, Object oldValue, String suffix, int row) {
        IDataModel model = view.getModel();
        DynamicObject r = model.getEntryRowEntity("entryentity" + suffix, row);
        BigDecimal price = CommonUtil.getBigDecimalPro(newValue);
        BigDecimal dct = r.getBigDecimal("dctrate" + suffix);
        // Without a new price or a discount value there is nothing to check, so the change is
        // accepted.
        if (price == null || dct == null) {
            return true;
        }
        if (field.contains("taxprice")) {
            BigDecimal taxRate = r.getBigDecimal("taxrate" + suffix);
            BigDecimal rate1 = BigDecimal.ONE.add(taxRate == null ? BigDecimal.ZERO : taxRate.movePointLeft(2));
            // Example: a tax price of 113 at tax rate 13 gives 113 / 1.13 = 100.000000.
            price = price.divide(rate1, 6, RoundingMode.HALF_UP);
        }
        String type = r.getString("discounttype" + suffix);
        // Example: price 100 with type A and dctrate 120 gives 100 × (1 − 1.2) = −20, which is
        // refused. Type B with dctrate 30 gives 70, which is allowed.
        BigDecimal net = "A".equals(type) ? price.multiply(BigDecimal.ONE.subtract(dct.movePointLeft(2))) : price.subtract(dct);
        // Discount types other than A and B are accepted whatever the result.
        if (!("A".equals(type) || "B".equals(type)) || net.signum() >= 0) {
            return true;
        }
        view.showTipNotification(ResManager.loadKDString("折扣后单价小于零，当前折扣方式下不能这样修改单价。",
                "ScpCheckDiscounttype_0", "scm-scp-formplugin", new Object[0]));
        // 旧值放回时不再触发值变更，以免旧值再被校验
        AbstractFormDataModel formModel = (AbstractFormDataModel) model;
        formModel.beginInit();
        model.setValue(field, oldValue, row);
        formModel.endInit();
        // Refreshes the entry grid so that the value restored during init shows on screen.
        view.updateView("entryentity" + suffix);
        // false tells the caller that the change was refused and undone.
        return false;
    }
}
