/*
 * Fills the entry grid with the inventory log for one supplier and material, newest change first.
 * On new data it reads supplier, material and org from the form's custom parameters, and it loads
 * only when all three are present. The public two-argument fillEntryData loads without the org
 * condition.
 */
package kd.scm.scp.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ScpInventoryLogPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object supplierObj = formShowParameter.getCustomParam("supplier");
        Object materialObj = formShowParameter.getCustomParam("material");
        Object org = formShowParameter.getCustomParam("org");
        if (supplierObj != null && materialObj != null && org != null) {
            // The ids are parsed from their text form, so non-numeric text throws
            // NumberFormatException. The org value is passed on unparsed.
            long supplier = Long.parseLong(supplierObj.toString());
            long material = Long.parseLong(materialObj.toString());
            this.fillEntryData(supplier, material, org);
        }
    }

    /**
     * 填充表格数据,过滤条件为供应商+物料
     */
    public void fillEntryData(long supplierId, long materialId) {
        this.fillEntryData(supplierId, materialId, null);
    }

    /**
     * 填充表格数据
     */
    private void fillEntryData(long supplierId, long materialId, Object orgId) {
        TableValueSetter vs = new TableValueSetter();
        QFilter filter = new QFilter("supplier.id", "=", supplierId);
        filter.and("material.id", "=", materialId);
        if (orgId != null) {
            // With a null org the condition is left out, so logs from any org match.
            filter.and("org.id", "=", orgId);
        }
        // Sorting by updatetime descending puts the latest change in row 0.
        DynamicObjectCollection logRecord = QueryServiceHelper.query("scp_inventorylog_record", "operation,modifier,updatetime", new QFilter[]{filter}, "updatetime desc");
        // Row i takes record i, so three records fill rows 0, 1 and 2 in the same newest-first
        // order.
        for (int i = 0; i < logRecord.size(); i++) {
            vs.set("operation", logRecord.get(i).get("operation"), i);
            vs.set("updatetime", logRecord.get(i).get("updatetime"), i);
            vs.set("modifier", logRecord.get(i).get("modifier"), i);
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // All collected rows are created in a single batch call on "entryentity".
        model.batchCreateNewEntryRow("entryentity", vs);
    }

}
