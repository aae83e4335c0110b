/*
 * Handles the edit form of a component consumption bill, where each material row holds a
 * subentryentity grid of components. On load, bills with consumetype 2 show their consumption
 * quantities as absolute values. For those bills, an edit to subcurrconqty is checked against the
 * quantity already consumed, and each accepted edit recalculates the base quantity. Submitting a
 * consumetype 0 bill is stopped when components are overconsumed: a Yes/No confirm lists them and
 * the submit is cancelled. A Yes answer in confirmCallBack resets the quantities, submits again
 * and passes the overconsumed amounts to the autoCreateModuleConsumeService business service.
 */
package kd.scm.scp.formplugin.edit;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.scp.business.ScpModuleConsumeHelper;

/**
 * @description：组件消耗单编辑界面插件
 */
public final class ScpModuleConsumeEditPlugin extends AbstractBillPlugIn{

    /**
     * Component quantity columns that afterLoadData turns into absolute values for consumetype 2
     * bills.
     */
    private static final String[] ABS_QTY_COLUMNS = {"subcurrconbaseqty", "subcurrconqty"};

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);


    }

    @Override
    public void afterLoadData(EventObject e) {

        IDataModel model = this.getModel();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String consumetype = dataEntity.getString("consumetype");
        // Only consumetype 2 bills are normalised. Other types keep their stored signs.
        if ("2".equals(consumetype)) {
            DynamicObjectCollection cols = dataEntity.getDynamicObjectCollection("materialentry");
            for (DynamicObject col : cols) {
                DynamicObjectCollection subcols = col.getDynamicObjectCollection("subentryentity");
                DynamicObjectType colsDynamicObjectType = subcols.getDynamicObjectType();
                EntryGrid grid = this.getView().getControl("subentryentity");
                DynamicProperty decimalProp = null;
                BigDecimal entryValue = null;
                for(int i =0;i < subcols.size(); i ++){
                    for (String column : ABS_QTY_COLUMNS){
                        decimalProp = colsDynamicObjectType.getProperty(column);
                        // A column missing from the row type, or not a decimal property, is
                        // skipped because null fails the instanceof test.
                        if (decimalProp instanceof DecimalProp) {
                            entryValue = subcols.get(i).getBigDecimal(column);
                            if (Objects.nonNull(entryValue)) {
                                // Negative quantities become positive and null stays null. For
                                // example, a stored -5 is shown as 5.
                                subcols.get(i).set(column, entryValue.abs());
                            }
                        }
                    }
                }
                // Totals are recalculated after the values change. The changed flag is then
                // cleared so that normalising at load time does not count as a user edit.
                grid.summary();
                model.setDataChanged(false);
            }
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "bar_revoke":
                String billstatus = this.getModel().getDataEntity(true).getString("billstatus");
                // An audited bill is revoked by unaudit. Any other status is revoked by unsubmit.
                if (BillStatusEnum.AUDIT.getVal().equals(billstatus)) {
                    this.getView().invokeOperation("unaudit");
                } else {
                    this.getView().invokeOperation("unsubmit");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        IDataEntityProperty property = e.getProperty();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String consumetype = dataEntity.getString("consumetype");
        switch (property.getName()) {
            // 带入现本次消耗
            case "subcurrconqty":
                for (ChangeData changeData : e.getChangeSet()) {
                    int rowIndex = changeData.getRowIndex();
                    BigDecimal subcurrconqty = (BigDecimal) changeData.getNewValue();
                    // The consumed-quantity map is rebuilt from the material rows for each changed
                    // cell and looked up by the component's source entry id.
                    Map<String, BigDecimal> consumeSubQty = ScpModuleConsumeHelper
                            .assambleConsumeSubQty(dataEntity.getDynamicObjectCollection(
                                    "materialentry"));
                    DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("subentryentity", rowIndex);
                    if ("2".equals(consumetype)) {
                        String subsrcbillentryid = entryRowEntity.getString("subsrcbillentryid");
                        // A source entry missing from the map counts as zero consumed. For
                        // example, with 10 consumed, entering 12 shows the tip and restores the
                        // old value, while entering 8 is accepted.
                        BigDecimal consumeQty = consumeSubQty.get(subsrcbillentryid) == null ? BigDecimal.ZERO : consumeSubQty.get(subsrcbillentryid);
                        if (subcurrconqty.compareTo(consumeQty) > 0) {
                            this.getView().showTipNotification(ResManager.loadKDString("组件短耗退回本次消耗数量不能大于已消耗数量。", "ScpModuleConsumeEditPlugin_1",
                                    "scm-scp-formplugin", new Object[0]));
                            // A rejected value skips the base-quantity update for that row.
                            this.getModel().setValue("subcurrconqty", changeData.getOldValue(),rowIndex);
                            continue;
                        }
                    }
                    // Accepted rows of any consumetype get subcurrconbaseqty recalculated from the
                    // new subcurrconqty on the row entity.
                    ScpModuleReceiptEditPlugin.updateEntryBasicQtyByLineIndex(property.getName(), "subcurrconbaseqty",
                            entryRowEntity);
                }
                // The base quantity is set on the row entity directly and not through the model,
                // so the grid is refreshed to show it.
                this.getView().updateView("subentryentity");
                break;
            default:
                break;
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        switch (operateKey) {
            case "submit":
                String consumetype = dataEntity.getString("consumetype");
                // The overconsumption check runs only for consumetype 0. Any other type submits
                // without it.
                if (!"0".equals(consumetype)) {
                    return;
                }
                DynamicObjectCollection materialentrys = dataEntity.getDynamicObjectCollection("materialentry");
                Map<String, BigDecimal> overQtyMap = new HashMap<>(8);
                Map<String, BigDecimal> currQtyMap = new HashMap<>(8);
                // The helper fills both maps from the material rows. They are read below by source
                // entry id: overQtyMap gives the overconsumed amount and currQtyMap the quantity
                // used when the consumption is reset.
                ScpModuleConsumeHelper.assambleSubSumConQty(overQtyMap, currQtyMap, materialentrys);
                StringBuilder sb = new StringBuilder();
                for (DynamicObject materialentry : materialentrys) {
                    int seq = materialentry.getInt("seq");
                    String materialName = "";
                    String materialNumber = "";
                    DynamicObject material = materialentry.getDynamicObject("material");
                    if (material != null) {
                        materialNumber = material.getString("number");
                        materialName = material.getString("name");
                    }
                    DynamicObjectCollection subentryentitys = materialentry.getDynamicObjectCollection("subentryentity");
                    for (DynamicObject subentryentity : subentryentitys) {
                        String submaterialName = "";
                        String submaterialNumber = "";
                        DynamicObject submaterial = subentryentity.getDynamicObject("submaterial");
                        if (submaterial != null) {
                            submaterialNumber = submaterial.getString("number");
                            submaterialName = submaterial.getString("name");
                        }
                        String subsrcbillentryid = subentryentity.getString("subsrcbillentryid");
                        String isbackflush = subentryentity.getString("isbackflush");
                        String overissuecontrl = subentryentity.getString("overissuecontrl");
                        // Only components that are not backflushed (isbackflush other than B) and
                        // that have overissuecontrl B are checked for overconsumption.
                        if (!"B".equals(isbackflush) && "B".equals(overissuecontrl)) {
                            BigDecimal overQty = overQtyMap.get(subsrcbillentryid);
                            int subseq = subentryentity.getInt("seq");
                            // Each component with a positive overconsumed quantity adds one line
                            // naming the material row and component, with their numbers, names and
                            // the excess amount.
                            if (overQty.compareTo(BigDecimal.ZERO) > 0) {
                                sb.append(MessageFormat.format(
                                        ResManager.loadKDString("第{0}行物料:{1} {2}的第{3}行组件:{4} {5}存在超耗数量:{6}。",
                                                "ScpModuleConsumeEditPlugin_2", "scm-scp-formplugin", new Object[0]),
                                        seq, materialNumber, materialName, subseq, submaterialNumber, submaterialName,
                                        overQty)).append(System.lineSeparator());
                            }
                        }
                    }
                }
                // If anything is overconsumed, the confirm lists the details and this submit is
                // cancelled. The decision continues in confirmCallBack under the callback id
                // overcreatenewbill.
                if (sb != null && sb.length() > 0) {
                    this.getView().showConfirm(
                            ResManager.loadKDString("存在超耗的组件，是否需要生成超耗单？", "ScpModuleConsumeEditPlugin_3",
                                    "scm-scp-formplugin",
                                    new Object[0]),
                            sb.toString(),
                            MessageBoxOptions.YesNo,
                            ConfirmTypes.Default,
                            new ConfirmCallBackListener("overcreatenewbill"));
                    args.setCancel(true);
                    return;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only a Yes answer to this confirm acts. No or another callback leaves the cancelled
        // submit as it is.
        if ("overcreatenewbill".equals(messageBoxClosedEvent
                .getCallBackId())
                && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection materialentrys = dataEntity.getDynamicObjectCollection("materialentry");
            //组装需要生成超耗单的组件数量
            Map<String, BigDecimal> overQtyToCreateToMap = new HashMap<>(8);
            //组装存在超耗的数量
            Map<String, BigDecimal> overQtyMap = new HashMap<>(8);
            Map<String, BigDecimal> currQtyMap = new HashMap<>(8);
            //组装现用量
            ScpModuleConsumeHelper.assambleSubSumConQty(overQtyMap, currQtyMap, materialentrys);
            for (DynamicObject materialentry : materialentrys) {
                DynamicObjectCollection subentryentitys = materialentry.getDynamicObjectCollection("subentryentity");
                for (DynamicObject subentryentity : subentryentitys) {
                    String subsrcbillentryid = subentryentity.getString("subsrcbillentryid");
                    String isbackflush = subentryentity.getString("isbackflush");
                    String overissuecontrl = subentryentity.getString("overissuecontrl");
                    // This uses the same component selection as the submit check, so exactly the
                    // rows listed in the confirm are reset.
                    if (!"B".equals(isbackflush) && "B".equals(overissuecontrl)) {
                        BigDecimal currQty = currQtyMap.get(subsrcbillentryid);
                        BigDecimal overQty = overQtyMap.get(subsrcbillentryid);
                        if (overQty.compareTo(BigDecimal.ZERO) > 0) {
                            // Both quantity fields are set to the helper's current quantity, and
                            // the base quantity is then recalculated from subcurrconqty on the
                            // row.
                            subentryentity.set("subcurrconqty", currQty);
                            subentryentity.set("subcurrconbaseqty", currQty);
                            ScpModuleReceiptEditPlugin.updateEntryBasicQtyByLineIndex("subcurrconqty", "subcurrconbaseqty",
                                    subentryentity);
                            // The overconsumed amount is kept per source entry so that it becomes
                            // the quantity passed on below.
                            overQtyToCreateToMap.put(subsrcbillentryid, overQty);
                        }
                    }
                }
            }
            // Submit runs before the push; since the quantities were just reset, beforeDoOperation
            // is expected to find nothing overconsumed and let it through. Nothing is pushed when
            // the submit fails or is cancelled.
            if (!this.getView().invokeOperation("submit").isSuccess()) {
                return;
            }
            // When no component was overconsumed, the submit stands and nothing is passed on.
            if (CollectionUtils.isEmpty(overQtyToCreateToMap)) {
                return;
            }
            // The push runs from scp_order to scp_moduleconsume with the overconsumed quantities
            // per source entry.
            Map<String, Object> toStockParamMap = new HashMap<String, Object>(8);
            Map<Long, Collection<Long>> pushOrderData = new HashMap<Long, Collection<Long>>(8);
            Map<String, String> paramMap = new HashMap<>(8);
            // buildParam fills paramMap and pushOrderData from this bill and the overconsumed
            // amounts. Both maps are then placed in the parameter map passed to the service.
            ScpModuleConsumeHelper
                    .buildParam(new DynamicObject[] {dataEntity}, paramMap, pushOrderData, overQtyToCreateToMap);
            toStockParamMap.put("sourceEntity", "scp_order");
            toStockParamMap.put("targetEntity", "scp_moduleconsume");
            toStockParamMap.put("paramMap", paramMap);
            toStockParamMap.put("pushOrderData", pushOrderData);
            //自动下推组件超耗
            DispatchServiceHelper.invokeBizService("scm", "scp",
                    "IScpSalOutAuditAutoModuleConsumeService", "autoCreateModuleConsumeService",
                    new Object[] {toStockParamMap});
        }
    }
}
