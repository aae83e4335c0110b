/*
 * Opens shipment bills through ScpOrderFormHelper.getShowParam, which is reachable because both
 * helpers sit in one package.
 */
package kd.scm.scp.formplugin.formhelper;

import java.util.List;

import kd.bos.form.FormShowParameter;

public class ScpSaloutStockFormHelper {

    /**
     * 打开发货单：一张打开单据，多张打开按id过滤的列表
     */
    public static FormShowParameter getShowParam(List<Long> salOutStockBillIds) {
        return ScpOrderFormHelper.getShowParam("scp_saloutstock", salOutStockBillIds);
    }
}
