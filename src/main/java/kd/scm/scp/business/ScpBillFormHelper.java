/*
 * Builds show parameters for the modal form scp_draftbillconfirm with the caller's custom
 * parameters and close callback; the caller shows the form.
 */
package kd.scm.scp.business;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.scm.common.util.BillFormUtil;

public class ScpBillFormHelper {

    /**
     * 已有草稿单据的确认界面，确认时返回"enter"
     */
    public static FormShowParameter assembleDraftBillConfirm(Map<String, Object> customParams, CloseCallBack callBack) {
        return BillFormUtil.assembleShowDynamicFormParam("scp_draftbillconfirm", customParams, callBack, ShowType.Modal);
    }
}
