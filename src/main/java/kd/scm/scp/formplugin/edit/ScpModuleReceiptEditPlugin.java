/*
 * Drives the receipt bill's edit form. After data is bound, it locks the supplier lot column on
 * every material row and then unlocks it row by row from each material's inventory settings. The
 * revoke button chooses unaudit or unsubmit from the bill status. Edits to receipt or delivery
 * quantity recompute the matching basic-unit quantity and, for receipt type "0", the difference
 * quantities. The quantity handlers write straight onto the row entities and then redraw the
 * materialentry grid once. updateEntryBasicQtyByLineIndex is static and reads only the row passed
 * to it.
 */
package kd.scm.scp.formplugin.edit;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.MaterialUtil;

public final class ScpModuleReceiptEditPlugin extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        final DynamicObject dataEntity = getModel().getDataEntity(true);
        // Runs after every bind, so lot editability is worked out again for the rows now loaded.
        setInvInfoS(dataEntity);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterBindData(e);
    }

    private void setInvInfoS(final DynamicObject dataEntity) {
        final DynamicObjectCollection cols = dataEntity.getDynamicObjectCollection("materialentry");
        // 批号默认为不可编辑
        for (int i = 0; i < cols.size(); i++) {
            getView().setEnable(Boolean.FALSE, i, new String[]{"suplot"});
        }
        final String receipttype = dataEntity.getString("receipttype");
        // Only receipt type "0" with source type "1" gets per-row lot editing; any other
        // combination leaves every lot cell locked by the loop above.
        if (!"0".equals(receipttype)) {
            return;
        }
        final String srctype = dataEntity.getString("srctype");
        if (!"1".equals(srctype)) {
            return;
        }
        // 收货库存组织
        final DynamicObject org = dataEntity.getDynamicObject("org");
        // Distinct material ids are gathered so inventory info is fetched in one lookup for all
        // rows; org must be set, because its primary key is cast to Long for that lookup.
        final Set<Long> materialSet = new HashSet<>(8);
        for (final DynamicObject entry : cols) {
            final DynamicObject material = entry.getDynamicObject("material");
            if (material != null) {
                materialSet.add((Long) material.getPkValue());
            }
        }

        // 按物料库存信息决定批号是否可编辑
        final Map<Object, DynamicObject> materialInvInfosByBill = MaterialUtil
                .getMaterialInventoryinfo(materialSet, (Long) org.getPkValue(), "materialid,id,enablelot,enableshelflifemgr");
        // The map is keyed by material primary key; a row with no material, or with no inventory
        // record for this org, keeps the lock set earlier. For example, enablelot true enables
        // that row's lot cell and false keeps it disabled.
        for (int i = 0; i < cols.size(); i++) {
            final DynamicObject entry = cols.get(i);
            final DynamicObject material = entry.getDynamicObject("material");
            if (material == null) {
                continue;
            }
            final Object materialId = material.getPkValue();
            final DynamicObject materialInvInfo = materialInvInfosByBill.get(materialId);
            if (materialInvInfo == null) {
                continue;
            }
            final Boolean enablelot = materialInvInfo.getBoolean("enablelot");
            getView().setEnable(enablelot, i, new String[]{"suplot"});
        }
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        final String itemKey = evt.getItemKey();

        // 已审核的单据反审核，否则撤销提交
        switch (itemKey) {
            case "bar_revoke":
                final DynamicObject dataEntity = getModel().getDataEntity(true);
                final String billstatus = dataEntity.getString("billstatus");
                // Audited bills are rolled back with unaudit; every other status goes through
                // unsubmit.
                if (BillStatusEnum.AUDIT.getVal().equals(billstatus)) {
                    getView().invokeOperation("unaudit");
                } else {
                    getView().invokeOperation("unsubmit");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        final IDataEntityProperty property = e.getProperty();
        final DynamicObject dataEntity = getModel().getDataEntity(true);
        // Read once before the switch; it decides both the quantity cap and whether difference
        // quantities are kept.
        final String receipttype = dataEntity.getString("receipttype");
        switch (property.getName()) {
            case "receiptqty":
                for (final ChangeData changeData : e.getChangeSet()) {
                    final int rowIndex = changeData.getRowIndex();
                    final DynamicObject entryRowEntity = getModel().getEntryRowEntity(
                            "materialentry", rowIndex);
                    // 收货数量不能大于发货数量，超出时恢复原值
                    if ("0".equals(receipttype)) {
                        final BigDecimal deliveryqty = entryRowEntity.getBigDecimal("deliveryqty");
                        final BigDecimal receiptqty = (BigDecimal) changeData.getNewValue();
                        // Receipt above delivery is rejected: delivery 10 and new receipt 12 give
                        // compareTo -1, so the tip shows and the old value is written back, while
                        // receipt 10 is allowed. Both values must be non-null here.
                        if (deliveryqty.compareTo(receiptqty) < 0) {
                            getView().showTipNotification(ResManager
                                    .loadKDString("组件发货通知确认收货数量不能大于确认发货数量。", "ScpModuleReceiptEditPlugin_1",
                                            "scm-scp-formplugin", new Object[0]));
                            getModel().setValue("receiptqty", changeData.getOldValue(), rowIndex);
                            // The rejected row skips the basic-quantity and difference update, so
                            // those keep their values from before the edit.
                            continue;
                        }
                    }
                    // Converts the just-changed receiptqty into receiptbasicqty using the row's
                    // own unit and basic unit.
                    updateEntryBasicQtyByLineIndex(property.getName(),
                            "receiptbasicqty", entryRowEntity);
                    // 差异数量
                    if ("0".equals(receipttype)) {
                        updateEntryDiffQtyByLineIndex(entryRowEntity);
                    }
                }
                // The values above were set on the row entities rather than through the model, so
                // the grid is redrawn once after all changed rows.
                getView().updateView("materialentry");
                break;
            case "deliveryqty":
                for (final ChangeData changeData : e.getChangeSet()) {
                    final int rowIndex = changeData.getRowIndex();
                    final DynamicObject entryRowEntity = getModel().getEntryRowEntity(
                            "materialentry", rowIndex);
                    // Same conversion as for receipt quantity, into deliverybasicqty; delivery
                    // edits have no cap check.
                    updateEntryBasicQtyByLineIndex(property.getName(),
                            "deliverybasicqty", entryRowEntity);
                    if ("0".equals(receipttype)) {
                        updateEntryDiffQtyByLineIndex(entryRowEntity);
                    }
                }
                getView().updateView("materialentry");
                break;
            default:
                break;
        }
    }

    /**
     * 计算差异数量
     *
     * @param entryrow 分录行
     */
    private void updateEntryDiffQtyByLineIndex(final DynamicObject entryrow) {
        // A missing row is ignored.
        if (entryrow == null) {
            return;
        }
        final BigDecimal receiptqty = entryrow.getBigDecimal("receiptqty");
        final BigDecimal deliveryqty = entryrow.getBigDecimal("deliveryqty");
        final BigDecimal receiptbasicqty = entryrow.getBigDecimal("receiptbasicqty");
        final BigDecimal deliverybasicqty = entryrow.getBigDecimal("deliverybasicqty");
        // Difference is delivery minus receipt in both units, e.g. delivery 10 and receipt 8 give
        // diffqty 2; all four quantities must be non-null.
        final BigDecimal diffqty = deliveryqty.subtract(receiptqty);
        entryrow.set("diffqty", diffqty);
        final BigDecimal diffbasicqty = deliverybasicqty.subtract(receiptbasicqty);
        entryrow.set("diffbasicqty", diffbasicqty);
    }

    /**
     * Reads the value named by propertyName from the row, converts it from the row's unit to its
     * basic unit and stores it under basePropertyName; a null row is ignored.
     */
    public static void updateEntryBasicQtyByLineIndex(final String propertyName,
            final String basePropertyName, final DynamicObject entryRowEntity) {
        if (entryRowEntity == null) {
            return;
        }
        final BigDecimal newQty = entryRowEntity.getBigDecimal(propertyName);
        final DynamicObject materialObj = entryRowEntity
                .getDynamicObject("material");
        final DynamicObject unitObj = entryRowEntity.getDynamicObject("unit");
        final DynamicObject basicUnitObj = entryRowEntity.getDynamicObject("basicunit");
        // With no material there is nothing to convert through, so the quantity is copied
        // unchanged and the check below then returns.
        if (materialObj == null) {
            entryRowEntity.set(basePropertyName, newQty);
        }

        // With a material but no unit or basic unit, the target field keeps whatever it held.
        if (null == materialObj || null == unitObj || null == basicUnitObj) {
            return;
        }

        BigDecimal basicQty = null;
        // Matching unit keys need no conversion, so 5 stays 5; otherwise CommonUtil converts
        // through the material.
        if (unitObj.getPkValue().equals(basicUnitObj.getPkValue())) {
            basicQty = newQty;
        } else {
            basicQty = CommonUtil.getDesQtyConv(materialObj, unitObj, newQty, basicUnitObj);
        }
        // A null conversion result is stored as zero, so the later subtraction in the difference
        // calculation never meets null.
        basicQty = null == basicQty ? BigDecimal.ZERO : basicQty;
        entryRowEntity.set(basePropertyName, basicQty);
    }
}
