/*
 * Builds show parameters for a dynamic form, a list and a bill. All three go through fill, which
 * sets the form id, show type, custom params and close callback, and the list and bill variants
 * then add their own settings.
 */
package kd.scm.common.util;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BillFormUtil {

    public static FormShowParameter assembleShowDynamicFormParam(String formId, Map<String, Object> customParams,
            CloseCallBack closeCallBack, ShowType showType) {
        return fill(new FormShowParameter(), formId, customParams, closeCallBack, showType);
    }

    /**
     * 列表；自定义参数 billno（逗号分隔）限定列表中的单据
     */
    public static ListShowParameter assembleShowListFormParam(String billFormId, Map<String, Object> customParams,
            CloseCallBack closeCallBack) {
        // Lists always open in a new main tab as bos_list, and billFormId selects which bill the
        // list shows.
        ListShowParameter param = fill(new ListShowParameter(), "bos_list", customParams, closeCallBack,
                ShowType.MainNewTabPage);
        param.setBillFormId(billFormId);
        if (customParams != null && customParams.get("billno") != null) {
            // "A,B" becomes an in filter on both numbers. Values are not trimmed, so "A, B" looks
            // for " B".
            param.getListFilterParameter().getQFilters().add(new QFilter("billno", "in",
                    CommonUtil.str2objs(customParams.get("billno").toString(), ",")));
        }
        return param;
    }

    public static BillShowParameter assembleShowBillFormParam(String formId, ShowType showType,
            OperationStatus status, long pkId, Map<String, Object> customParams, CloseCallBack closeCallBack) {
        BillShowParameter param = fill(new BillShowParameter(), formId, customParams, closeCallBack, showType);
        param.setStatus(status);
        param.setPkId(pkId);
        return param;
    }

    private static <T extends FormShowParameter> T fill(T param, String formId, Map<String, Object> customParams,
            CloseCallBack closeCallBack, ShowType showType) {
        param.setFormId(formId);
        param.getOpenStyle().setShowType(showType);
        // A null map or callback leaves the parameter's own values as they are, and putAll
        // overwrites keys already present.
        if (customParams != null) {
            param.getCustomParams().putAll(customParams);
        }
        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }
        return param;
    }
}
