/*
 * Supplier-side invoice edit form plugin that keeps the material entry (entryentity1) and the
 * invoice entry (entryentity) consistent while a user edits. Each field change in propertyChanged
 * flows through these steps in order: a quantity check and base-unit conversion, then a
 * calculation-model recalculation, then deductions from a deduct-bill set cached in the page
 * cache, then header totals, and last the invoice-type rules in invoicePropChange. The
 * isNeedChange flag is the only state shared between calls, and it stops quantity writes made
 * inside the handler from re-running the conversion. Toolbar clicks are first checked in
 * beforeItemClick and then acted on in itemClick, while afterDoOperation opens log forms and
 * recalculates totals after a row delete.
 */
package kd.scm.scp.formplugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.scm.common.checkmapping.PurCheckMappingUtils;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.invcloud.enums.InvoiceTypeEnum;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.ExchrateUtil;
import kd.scm.common.util.calmodel.CalModelFactory;
import kd.scm.common.util.calmodel.ICalModel;
import kd.scm.common.util.invoice.PurInvoiceDeductionCalHelper;
import kd.scm.scp.common.util.ScpCheckDiscounttype;

/**
 * @description ScpInvoiceEditPlugin.java <p/>
 *              供应商中心发票单编辑插件
 */
public class ScpInvoiceEditPlugin extends ScpCoreBillEditPlugin {

    /**
     * Re-entry guard for the qty1 branch of propertyChanged: it is cleared while that branch runs,
     * so the setValue("qty1", oldVal, row) calls that put back a rejected value fire
     * propertyChanged again without repeating the conversion; it is set back to true once the loop
     * ends.
     */
    private boolean isNeedChange = true;

    @Override
    public void loadData(LoadDataEventArgs e) {
        super.loadData(e);
        super.setEntryKey("entryentity1");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 赠品行的价格与金额字段不可编辑
        setIsPersentUnable("entryentity1", "ispresent1", "actcheckprice", "actchecktaxprice", "actcheckamount",
                "actchecktaxamount");
    }

    /**
     * Returns true only when the type's number equals the INVOICETYPE30 value; a null type gives
     * false, so a row with no invoice type counts as a non-overseas row.
     */
    private boolean isOverseasInvoices(DynamicObject invoiceTypeDy) {
        if (invoiceTypeDy == null) {
            return false;
        }
        String invoiceType = invoiceTypeDy.getString("number");
        if (InvoiceTypeEnum.INVOICETYPE30.getVal().equals(invoiceType)) {
            return true;
        }
        return false;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // 获取点击的标识
        String clickKey = evt.getItemKey();
        switch (clickKey){
            case "bar_viewinvoice":
                String invAddress=getModel().getDataEntity().getString("invaddress");
                this.getView().openUrl(invAddress);
                break;
            case "bar_revoke":
                String billstatus = this.getModel().getDataEntity(true).getString("billstatus");
                if (BillStatusEnum.AUDIT.getVal().equals(billstatus)) {
                    this.getView().invokeOperation("unaudit");
                } else {
                    this.getView().invokeOperation("unsubmit"); // 撤回
                }
                break;

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        // The operation key is read from the source cast to AbstractOperate; only save and submit
        // are handled below.
        String operateKey = ((AbstractOperate) evt.getSource()).getOperateKey();
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // 多行子单据体
            DynamicObjectCollection entryentitys = dataEntity.getDynamicObjectCollection("entryentity");
            // A null invtax or invoiceamount on an invoice row is set to zero before the operation
            // runs, so a save or submit never carries an empty value in either field.
            for (DynamicObject dy : entryentitys) {
                BigDecimal invtax = dy.getBigDecimal("invtax");
                if (invtax == null) {
                    dy.set("invtax", BigDecimal.ZERO);
                }
                BigDecimal invoiceamount = dy.getBigDecimal("invoiceamount");
                if (invoiceamount == null) {
                    dy.set("invoiceamount", BigDecimal.ZERO);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // 操作成功后打开日志界面或重算合计
        if (null != afterDoOperationEventArgs.getOperationResult()
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // Each form opened below is filtered to this bill: pkidcoll holds its primary key as a
            // one-element array and ENTRY_KEY holds the entity name; logquery also flags
            // isFromSupplier and opens in a new main tab, and inputdellog opens non-modal.
            IDataModel dataModel = this.getModel();
            Map<String, Object> customFilter = new HashMap<>();
            customFilter.put("pkidcoll", new Object[] { dataModel.getDataEntity().getPkValue() });
            customFilter.put("ENTRY_KEY", dataModel.getDataEntity().getDataEntityType().getName());
            FormShowParameter param = null;
            switch (operateKey) {
                case "logquery":
                    customFilter.put("isFromSupplier", Boolean.TRUE);
                    param = BillFormUtil.assembleShowDynamicFormParam("scp_invlogquery", customFilter, null, ShowType.MainNewTabPage);
                    this.getView().showForm(param);
                    break;
                case "inputdellog":
                    param = BillFormUtil.assembleShowDynamicFormParam("scp_invloginfo", customFilter, null, ShowType.NonModal);
                    this.getView().showForm(param);
                    break;
                case "deleteentry":
                    IDataModel model = this.getModel();
                    // 合计总额
                    model.setValue("sumamount", calSum(model, "entryentity1", "amount1"));
                    model.setValue("sumtax", calSum(model, "entryentity1", "tax1"));
                    model.setValue("sumtaxamount", calSum(model, "entryentity1", "actchecktaxamount"));
                default:
                    break;
            }
        }
        // 若删除，则重算金额相关合计字段
        if ("deleteentry".equals(operateKey)) {
            IDataModel model = this.getModel();
            // 合计总额
            model.setValue("sumamount", calSum(model, "entryentity1", "amount1"));
            model.setValue("sumtax", calSum(model, "entryentity1", "tax1"));
            model.setValue("sumtaxamount", calSum(model, "entryentity1", "actchecktaxamount"));
        }

    }
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // 获取点击的标识
        String clickKey = evt.getItemKey();
        switch (clickKey){
            case "bar_viewinvoice":
                String invAddress=getModel().getDataEntity().getString("invaddress");
                if (invAddress != null && !invAddress.isEmpty()
                        && (invAddress.startsWith("https://") || invAddress.startsWith("http://"))) {
                    break;
                }else {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("发票下载地址为空或无效，不能下载浏览。", "ScpInvoiceEditPlugin_0",
                                    "scm-scp-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
                break;
        }
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        IDataModel model = getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        ChangeData[] changedDatas = e.getChangeSet();
        // 数量改变计算基本单位数量
        if ("qty1".equals(propertyName) && isNeedChange()) {
            setNeedChange(false);
            BigDecimal oldVal = BigDecimal.ZERO;
            BigDecimal newVal = BigDecimal.ZERO;
            BigDecimal qty;
            for (ChangeData changedData : changedDatas) {
                int rowIndex = changedData.getRowIndex();
                oldVal = CommonUtil.getBigDecimalPro(changedData.getOldValue());
                newVal = CommonUtil.getBigDecimalPro(changedData.getNewValue());
                // A row whose old or new value comes back null is skipped, with no restore and no
                // conversion.
                if (null == oldVal || null == newVal) {
                    continue;
                }
                if (newVal.compareTo(BigDecimal.ZERO) == 0) {
                    getModel().setValue("qty1", oldVal, rowIndex);
                }
                // 修改前后的正负判断
                if (oldVal.multiply(newVal).compareTo(BigDecimal.ZERO) < 0) {
                    getModel().setValue("qty1", oldVal, rowIndex);
                }
                // 数量-基本单位转换
                DynamicObject material = (DynamicObject) getModel().getValue("material1", rowIndex);
                DynamicObject basicUnit;
                DynamicObject srcUnit = (DynamicObject) getModel().getValue("unit1", rowIndex);
                // The quantity is read back after any restore, so the conversion uses the restored
                // value when the change was rejected.
                qty = (BigDecimal) getModel().getValue("qty1", rowIndex);
                if (material != null) {
                    BigDecimal basicQty;
                    // 基本计量单位
                    basicUnit = material.getDynamicObject("baseunit");
                    // 由源单位数量换算为基本单位数量
                    basicQty = CommonUtil.getDesQtyConv(material, srcUnit, qty, basicUnit);
                    getModel().setValue("basicqty1", basicQty, rowIndex);
                } else {
                    // With no material there is no base unit to convert to, so the base quantity
                    // equals the entered quantity.
                    getModel().setValue("basicqty1", qty, rowIndex);
                }
                ExchrateUtil.setLocalPrice(getModel().getDataEntity(true), changedData.getRowIndex(), "1", "1");
            }
            setNeedChange(true);
        }

        // Second pass over the changed rows: amount1 and tax1 edits update their header sum, while
        // quantity, price and amount edits go to the calculation model with entry suffix "1"; a
        // price edit is passed on only when ScpCheckDiscounttype.checkIsCompliance accepts it.
        ICalModel iCalDynamic = new CalModelFactory().createCal();
        for (ChangeData changedData : changedDatas) {
            int rowIndex = changedData.getRowIndex();
            Object modelValue = model.getValue(propertyName, rowIndex);
            Object newValue = changedData.getNewValue();
            Object oldValue = changedData.getOldValue();
            // A null value for the changed field in any row ends propertyChanged at once, so the
            // deduction, totals and invoice-row steps below are skipped for that change.
            if (null == modelValue) {
                return;
            }
            switch (propertyName) {
                case "amount1":
                    // 计算总金额
                    model.setValue("sumamount", calSum(model, "entryentity1", propertyName));
                    break;
                case "tax1":
                    // 计算总税额
                    model.setValue("sumtax", calSum(model, "entryentity1", propertyName));
                    break;
                case "qty1"://数量
                    iCalDynamic.proChanged(model, "entryentity1", "qty1", "1", rowIndex);
                    break;
                case "actchecktaxprice":
                case "actcheckprice":
                    boolean checkIsCompliance = ScpCheckDiscounttype.checkIsCompliance(this.getView(), propertyName, newValue, oldValue, "1", rowIndex);
                    if (checkIsCompliance) {
                        iCalDynamic.proChanged(model, "entryentity1", propertyName, "1", rowIndex);
                    }
                    break;
                case "actchecktaxamount":
                    iCalDynamic.proChanged(model, "entryentity1", "actchecktaxamount", "1", rowIndex);
                    break;
                case "actcheckamount":
                    iCalDynamic.proChanged(model, "entryentity1", "actcheckamount", "1", rowIndex);
                    break;
            }
        }

        Set<String> deductBills = null;

        // 获取需扣款的单据，结果缓存在页面缓存中
        String deductBillsStr = this.getPageCache().get("deductBills");
        if (StringUtils.isEmpty(deductBillsStr)) {
            deductBills = PurCheckMappingUtils.getDeductBill();
            this.getPageCache().put("deductBills", JSON.toJSONString(deductBills));
        } else {
            List<String> parseArray = JSON.parseArray(deductBillsStr, String.class);
            deductBills = new HashSet<>(8);
            deductBills.addAll(parseArray);
        }
        // 计算需要扣款的内容
        PurInvoiceDeductionCalHelper.calDeduction(model, deductBills);
        // 合计总额
        model.setValue("sumtaxamount", calSum(model, "entryentity1", "actchecktaxamount"));
        model.setValue("sumamount", calSum(model, "entryentity1", "amount1"));
        model.setValue("sumtax", calSum(model, "entryentity1", "tax1"));

        // 发票子单据体字段变化处理
        invoicePropChange(propertyName, model, dataEntity, changedDatas);
    }

    /**
     * Keeps the invoice rows of one kind only: a row set to an overseas type while other rows are
     * non-overseas, or the reverse, is reverted. An overseas row also takes its invoice amount as
     * invamount with zero tax.
     */
    private void invoicePropChange(String propertyName, IDataModel model, DynamicObject dataEntity,
                                   ChangeData[] changedDatas) {

        DynamicObjectCollection entryentitys = dataEntity.getDynamicObjectCollection("entryentity");
        for (ChangeData changedData : changedDatas) {
            int rowIndex = changedData.getRowIndex();
            Object modelValue = model.getValue(propertyName, rowIndex);
            Object newValue = changedData.getNewValue();
            Object oldValue = changedData.getOldValue();
            // Same guard as in propertyChanged: a null current value in any changed row ends the
            // method.
            if (null == modelValue) {
                return;
            }
            switch (propertyName) {
                case "invoicetype":
                    // A cleared type (new value not a DynamicObject) is not checked against the
                    // other rows.
                    if (!(newValue instanceof DynamicObject)) {
                        break;
                    }
                    // 发票类型
                    DynamicObject invoicetype = (DynamicObject) newValue;
                    // 新的发票类型是否是海外发票
                    boolean newValueoverseasInvoices = isOverseasInvoices(invoicetype);
                    // The kind check needs at least two rows; the changed row itself is skipped in
                    // the loop.
                    if (CollectionUtils.isNotEmpty(entryentitys) && entryentitys.size() > 1) {
                        for (int i = 0; i < entryentitys.size(); i++) {
                            if (rowIndex == i) {
                                continue;
                            }
                            DynamicObject invoicetype0 = entryentitys.get(i).getDynamicObject("invoicetype");
                            boolean historyoverseasInvoices = isOverseasInvoices(invoicetype0);
                            // The row's new kind is compared with every other row's kind; for
                            // example, if row 0 is overseas and row 1 is set to a domestic type,
                            // row 1 gets its old type back.
                            if ((!newValueoverseasInvoices && historyoverseasInvoices)
                                    || (newValueoverseasInvoices && !historyoverseasInvoices)) {
                                this.getView()
                                        .showTipNotification(
                                                ResManager.loadKDString("形式发票和非形式发票不可同时录入。", "ScpInvoiceEditPlugin_1",
                                                        "scm-scp-formplugin", new Object[0]));
                                model.setValue("invoicetype", oldValue, rowIndex);
                                // This break leaves the row loop at the first conflict, so the tip
                                // is shown and the value restored only once.
                                break;
                            }
                        }
                    }
                    break;

                case "invoiceamount":
                    if (CollectionUtils.isNotEmpty(entryentitys)) {
                        // The type is read from the same row index as the changed amount, and only
                        // an overseas row copies the amount into invamount and sets invtax to 0.
                        DynamicObject rowInvoicetype = entryentitys.get(rowIndex).getDynamicObject("invoicetype");
                        if (isOverseasInvoices(rowInvoicetype)) {
                            model.setValue("invamount", newValue, rowIndex);
                            model.setValue("invtax", 0, rowIndex);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        String name = entryProp.getName();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        switch (name) {
            case "entryentity":
                // Each new invoice row takes the first overseas type found on another row, so it
                // joins the overseas kind already in use, and then gets its defaults from the
                // header.
                for (RowDataEntity rowData : rowDataEntities) {
                    int insertRow = rowData.getRowIndex(); // 插入的位置
                    DynamicObjectCollection entryentitys = dataEntity.getDynamicObjectCollection("entryentity");
                    if (entryentitys != null && entryentitys.size() > 1) {
                        for (int i = 0; i < entryentitys.size(); i++) {
                            if (insertRow == i) {
                                continue;
                            }
                            DynamicObject invoicetype0 = entryentitys.get(i).getDynamicObject("invoicetype");
                            if (isOverseasInvoices(invoicetype0)) {
                                getModel().setValue("invoicetype", invoicetype0, insertRow);
                                break;
                            }
                        }
                    }
                    setInvoiceDefaultValue(dataEntity, insertRow);
                }
            default:
                break;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The hyperlink listener is only added when the entryentity1 grid control exists on the
        // view.
        EntryGrid materialSumGrid = this.getView().getControl("entryentity1");
        if (materialSumGrid != null) {
            materialSumGrid.addHyperClickListener(this);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent heperLinkEvent) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        EntryGrid grid = (EntryGrid) heperLinkEvent.getSource();
        String gridKey = grid.getKey();
        String property = heperLinkEvent.getFieldName();
        // Only a deductamount link in entryentity1 is handled: the row is read from the grid's
        // entry data by the clicked index, and its material key, the header currency key and the
        // row's after-deduction fields open pur_invoice_deduct as a modal form.
        if (gridKey.equals("entryentity1")) {
            // 获取物料行
            int rowIndex = heperLinkEvent.getRowIndex();
            if ("deductamount".equals(property)) {
                EntryData entryData = grid.getEntryData();
                DynamicObject dy = entryData.getDataEntitys()[rowIndex];
                Map<String, Object> customParams = new HashMap<>(8);
                DynamicObject material = dy.getDynamicObject("material1");
                // Material and currency are left out of the parameters when they are null, while
                // the after-deduction values are always passed, even when null.
                if (material != null) {
                    customParams.put("material", material.getPkValue());
                }
                DynamicObject curr = dataEntity.getDynamicObject("curr");
                if (curr != null) {
                    customParams.put("curr", curr.getPkValue());
                }
                customParams.put("afterdeductdiscounttype", dy.getString("afterdeductdiscounttype"));
                customParams.put("deductamount", dy.getBigDecimal("deductamount"));
                customParams.put("afterdeductdctrate", dy.getBigDecimal("afterdeductdctrate"));
                customParams.put("afterdeductdctamount", dy.getBigDecimal("afterdeductdctamount"));
                customParams.put("afterdeducttax", dy.getBigDecimal("afterdeducttax"));
                customParams.put("afterdeductamount", dy.getBigDecimal("afterdeductamount"));
                customParams.put("afterdeducttaxamount", dy.getBigDecimal("afterdeducttaxamount"));
                this.getView().showForm(BillFormUtil
                        .assembleShowDynamicFormParam("pur_invoice_deduct", customParams, null, ShowType.Modal));
            }
        }
    }

    /**
     * Copies header values into a new invoice row: the org's ffirmname becomes reccompany, the
     * header currency becomes invcurr and the partner's name becomes invcompany, and each is
     * skipped when its header field is null.
     */
    private void setInvoiceDefaultValue(DynamicObject dataEntity, int insertRow) {
        // 表头-收票组织-收票企业(发票子单据体）
        DynamicObject org = dataEntity.getDynamicObject("org");
        if (org != null) {
            String ffirmname = org.getString("ffirmname");
            this.getModel().setValue("reccompany", ffirmname, insertRow);
        }
        DynamicObject curr = dataEntity.getDynamicObject("curr");
        if (curr != null) {
            this.getModel().setValue("invcurr", curr, insertRow);
        }
        // 表头-供应商
        DynamicObject bizpartner = dataEntity.getDynamicObject("bizpartner");
        if (bizpartner != null) {
            String bizpartnerName = bizpartner.getString("name");
            this.getModel().setValue("invcompany", bizpartnerName, insertRow);
        }

    }

    /**
     * 总金额
     *
     * @param datamodel    表单数据集
     * @param entryKey     表单key
     * @param propertyName 字段名
     */
    private BigDecimal calSum(IDataModel datamodel, String entryKey, String propertyName) {
        // Starts at zero and adds the field from every row of the entry, so an empty entry gives
        // 0; for example, rows of 100 and 50.5 give 150.5.
        BigDecimal sum = BigDecimal.ZERO;
        int rowCount = datamodel.getEntryRowCount(entryKey);
        for (int i = 0; i < rowCount; i++) {
            sum = sum.add(datamodel.getEntryRowEntity(entryKey, i).getBigDecimal(propertyName));
        }
        return sum;
    }

    public boolean isNeedChange() {
        return isNeedChange;
    }

    public void setNeedChange(boolean isNeedChange) {
        this.isNeedChange = isNeedChange;
    }
}
