/*
 * Backs a supplier-side reconciliation screen: it queries reconciliation summary and detail rows,
 * shows them in three linked grids, and turns selected, validated details into check bills.
 * afterCreateNewData and refresh call initData, which runs one PurCheckServiceImpl query per
 * period and passes the results to buildCheckSumData; that method fills the summary grid and,
 * through HandCheckUtil, stores the detail rows in the page cache keyed by group key. Row clicks
 * later rebuild the detail grid and the org grid from that cache. The "tocheck" button groups the
 * selected details by group key and builds one bill per summary row. It flags the bills' suppliers
 * in a shared app cache, saves, writes back to orders and reloads. Extension plugins found by
 * getExtendPlugin add query fields, group dimensions, filters and extra bill values.
 */
package kd.scm.scp.formplugin;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.checkmapping.PurCheckMappingUtils;
import kd.scm.common.checkmapping.PurCheckServiceImpl;
import kd.scm.common.constant.InitDataConstant;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.CheckStatusEnum;
import kd.scm.common.systemjoint.SystemJointChannelHelper;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.BatchCheckUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicFormUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.ExchrateUtil;
import kd.scm.common.util.LowTimer;
import kd.scm.common.util.MaterialUtil;
import kd.scm.common.util.MetaDataUtil;
import kd.scm.common.util.OrgUtil;
import kd.scm.common.util.check.CheckRelationUtil;
import kd.scm.common.util.check.HandCheckImpl;
import kd.scm.common.util.check.HandCheckUtil;
import kd.scm.common.util.check.Icheck;
import kd.scm.common.util.check.OrderCheckUtil;
import kd.scm.common.util.excel.ExcelDataEntity;
import kd.scm.common.util.excel.ExcelUtil;
import kd.scm.scp.business.ScpAvailableStockBasicQtyHelper;
import kd.scm.scp.formplugin.ext.ScpHandCheckSupportImpl;
import kd.sdk.scm.scp.extpoint.IScpHandCheckSupport;

/**
 * 对账中心
 *
 */
public class ScpHandCheckPlugin extends AbstractFormPlugin implements HyperLinkClickListener, RowClickEventListener {
    // logger
    private static final Log log = LogFactory.getLog(ScpHandCheckPlugin.class);
    /**
     * Org grid, rebuilt from the detail rows by buildLeftOrgData; clicking one of its rows filters
     * the detail grid to that org.
     */
    private static final String ORG_ENTRY_KEY = "orgentry";
    /**
     * Summary grid; each row carries a group key that links it to the detail rows cached in the
     * page cache.
     */
    private static final String CHECKSUM_ENTRY_KEY = "sumentryentity";
    private static final String SALES_ENTRY_SUFFIX = "2";
    /**
     * Detail grid; each of its field keys ends in PUR_ENTRY_SUFFIX, e.g. checkstatus3, groupkey3,
     * billno3.
     */
    private static final String PUR_ENTRY_KEY = "materialentryentity3";
    /**
     * Suffix appended to a base field name to address detail-grid columns, so "taxamount" + "3"
     * reads the detail tax amount.
     */
    private static final String PUR_ENTRY_SUFFIX = "3";
    /**
     * Summary-row field holding the group key; detail rows hold the same value in "groupkey3", and
     * export, bill creation and reselection all join the two grids on it.
     */
    private static final String GROUPKEY = "groupkey";
    /**
     * Custom show parameter; when it is "true", getCheckPeriod splits the query into month-sized
     * periods instead of one startdate-to-enddate range.
     */
    private static final String BYCHECKDATE = "bycheckdate";
    /**
     * Shared application cache that holds "<supplierId>_scm_handcheck" flags; lockedData sets one
     * per supplier while bills are generated and clearLockedData removes it, so a second session
     * sees the supplier as busy.
     */
    private IAppCache cache = AppCache.get("scm_handchecklock");
    // 上期月末日期为27号为界限
    private static final int PERIOD = 27;

    @Override
    public void registerListener(EventObject e) {
        // Hooks the toolbar, the two tip labels, hyperlinks on the detail and summary grids, and
        // row clicks on the summary and org grids into this plugin's handlers.
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        addClickListeners("lbl_closereimburtips", "lbl_showreimburtips");

        IFormView view = getView();
        EntryGrid purSumGrid = view.getControl(PUR_ENTRY_KEY);
        // Detail-grid hyperlinks on order, bill and outbound numbers are handled in
        // hyperLinkClick, which opens the source documents.
        purSumGrid.addHyperClickListener(this);
        EntryGrid headGrid = getView().getControl(CHECKSUM_ENTRY_KEY);
        headGrid.addRowClickListener(this);
        // The summary grid's only handled hyperlink is deducttaxamount, which opens the deduction
        // detail form.
        headGrid.addHyperClickListener(this);
        // On every rebind of the summary grid the org and detail grids are emptied, so no detail
        // rows from an earlier summary stay on screen beside new summary rows.
        headGrid.addDataBindListener(new EntryGridBindDataListener() {

            @Override
            public void entryGridBindData(EntryGridBindDataEvent e) {
                EntryGridBindDataListener.super.entryGridBindData(e);
                EntryGrid grid = (EntryGrid)e.getSource();
                IDataModel model = grid.getModel();
                // Resets the org-row toggle so that the next org click filters the details instead
                // of clearing a filter.
                isSelected = false;
                model.deleteEntryData("orgentry");
                model.deleteEntryData("materialentryentity3");
                // Summary status uses the key "checkstatus" without a suffix, hence the empty
                // suffix when recolouring.
                setStatusColumnFontColor(CHECKSUM_ENTRY_KEY,"");
            }
        });
        EntryGrid orgGrid = getView().getControl(ORG_ENTRY_KEY);
        // Org grid row clicks go to entryRowClick, which filters or unfilters the detail grid.
        orgGrid.addRowClickListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Empty item keys return before super.itemClick is reached; every other key runs its case
        // and then the base handler.
        String clickKey = evt.getItemKey();
        if (clickKey.length() == 0) {
            return;
        }
        switch (clickKey) {
            case "recheck": // 重新对账
                // Recheck only asks for confirmation here; the reopen and close happen in
                // confirmCallBack when the answer for callback id "recheck" is Yes.
                getView().showConfirm(
                    ResManager.loadKDString("重新对账会关闭当前页面，是否重新对账？", "ScpHandCheckPlugin_0", "scm-scp-formplugin"),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("recheck"));
                break;
            case "tocheck": // 对账
                // Bill generation runs synchronously inside the click and may show messages, lock
                // suppliers and open new tabs.
                createCheckBill();
                break;
            case "export": // 导出
                this.export();
                break;
            case "barrefresh": // 刷新
                // Manual refresh passes false so that an empty result shows the "no data" notice,
                // unlike the automatic refresh after bill creation.
                this.initData(false);
                this.getView().updateView();
                break;
            default:
                break;
        }
        super.itemClick(evt);
    }

    /**
     * 导出
     */
    protected void export() {
        // Export covers only the rows currently in the detail grid, i.e. the details of the
        // selected summary rows after any org filter, not every cached detail.
        int rowCount = getModel().getEntryRowCount(PUR_ENTRY_KEY);
        if (rowCount <= 0) {
            getView().showTipNotification(
                ResManager.loadKDString("请选择需要导出的数据。", "ScpHandCheckPlugin_13", "scm-scp-formplugin"));
            return;
        }
        // 左边单据行
        IFormView view = getView();
        // Supplier and currency names are taken from the selected summary rows, because the detail
        // grid holds only their group key.
        List<DynamicObject> selectedRows = getSelectObject(CHECKSUM_ENTRY_KEY);

        // 查询selectedRow有关供应商和币别
        Map<String, String> supplierMap = new HashMap<>(selectedRows.size());
        // Both maps are keyed by group key; a summary row without supplier or currency adds no
        // entry, so its details get null from the later lookup.
        Map<String, String> currMap = new HashMap<>(selectedRows.size());
        for (DynamicObject selectRow : selectedRows) {
            String groupKey = selectRow.getString(GROUPKEY);
            DynamicObject supplier = selectRow.getDynamicObject("supplier");
            DynamicObject curr = selectRow.getDynamicObject("curr");
            if (null == supplier || null == curr) {continue;}
            supplierMap.put(groupKey, supplier.getString("name"));
            currMap.put(groupKey, curr.getString("name"));
        }

        // Steps must keep this order: setColumn fills the column key list that both setExcelHeader
        // and setEexclBody read.
        try {
            ExcelDataEntity excelDataEntity = new ExcelDataEntity();
            // Single sheet; setEexclBody writes every body row to sheet index 0.
            excelDataEntity.createSheet();
            excelDataEntity.setFileName(ResManager.loadKDString("对账明细.xlsx", "ScpHandCheckPlugin_14", "scm-scp-formplugin"));
            // 获取绑定导出列
            setColumn(excelDataEntity);
            // 设置表头
            setExcelHeader(excelDataEntity);
            // 设置表体
            this.setEexclBody(excelDataEntity, supplierMap, currMap);
            // 写出excel
            ExcelUtil.exportExcel(view, excelDataEntity);
        } catch (IOException e) {
            // Only an IOException is caught; the user sees a generic export failure and the
            // exception is logged at warn level.
            log.warn(e);
            getView().showMessage(ResManager.loadKDString("导出失败。", "ScpHandCheckPlugin_15", "scm-scp-formplugin"));
        }
    }

    /**
     * 获取导出列
     * 
     * @param excelDataEntity ExcelDataEntity
     */
    protected void setColumn(ExcelDataEntity excelDataEntity) {
        // Columns come from the detail entry's metadata on the scp_handcheck form; supplier and
        // curr are appended last, so they are the two rightmost columns and are filled from the
        // summary maps.
        List<String> columnList = MetaDataUtil.getColumnKey("scp_handcheck", PUR_ENTRY_KEY);
        // 添加供应商字段
        columnList.add("supplier");
        // 添加币别字段
        columnList.add("curr");
        excelDataEntity.setColumnKeyList(columnList);
    }

    /**
     * 获取列标题
     * 
     * @param excelDataEntity
     * @throws IOException
     */
    protected void setExcelHeader(ExcelDataEntity excelDataEntity) throws IOException {
        // 设置列标题
        List<String> columnTitle = getColumnTitle(excelDataEntity.getColumnKeyList());
        // Header titles are derived from the same key list, so title order follows column order.
        excelDataEntity.setExcelHeader(columnTitle);
    }

    /**
     * Resolves each export column key to a title: the model's property display name first, then
     * fixed localized titles for supplier, curr and four material/goods keys; a key matching none
     * of these adds no title.
     */
    private List<String> getColumnTitle(List<String> columnList) {
        List<String> columnTitleList = new ArrayList<>();
        IDataModel model = getModel();
        for (String column : columnList) {
            DynamicProperty pro = (DynamicProperty)model.getDataEntityType().findProperty(column);
            if (pro != null) {
                columnTitleList.add(pro.getDisplayName().toString());
            } else if ("supplier".equals(column)) {
                columnTitleList
                    .add(ResManager.loadKDString("供应商", "ScpHandCheckPlugin_16", "scm-scp-formplugin"));
            } else if ("curr".equals(column)) {
                columnTitleList.add(ResManager.loadKDString("币别", "ScpHandCheckPlugin_17", "scm-scp-formplugin"));
            } else if ("materialname3".equals(column)) {
                columnTitleList
                    .add(ResManager.loadKDString("物料名称", "ScpHandCheckPlugin_18", "scm-scp-formplugin"));
            } else if ("materialmodel3".equals(column)) {
                columnTitleList
                    .add(ResManager.loadKDString("规格型号", "ScpHandCheckPlugin_19", "scm-scp-formplugin"));
            } else if ("basedatapropfield3".equals(column)) {
                columnTitleList
                    .add(ResManager.loadKDString("商品名称", "ScpHandCheckPlugin_20", "scm-scp-formplugin"));
            } else if ("basedatapropfield1121".equals(column)) {
                columnTitleList
                    .add(ResManager.loadKDString("商品规格型号", "ScpHandCheckPlugin_21", "scm-scp-formplugin"));
            }

        }
        // One title per key only when every key resolves, which the fixed branches cover for the
        // keys setColumn adds.
        return columnTitleList;
    }

    /**
     * 表体
     * 
     * @param excelDataEntity
     * @param supplierMap
     * @param currMap
     * @throws IOException
     */
    private void setEexclBody(ExcelDataEntity excelDataEntity, Map<String, String> supplierMap,
        Map<String, String> currMap) throws IOException {
        // Reads the row count again, so it matches the grid at the moment of writing.
        int rowCount = getModel().getEntryRowCount(PUR_ENTRY_KEY);
        List<String> columnKeyList = excelDataEntity.getColumnKeyList();
        for (int i = 0; i < rowCount; i++) {
            List<String> rowData = getRowDataByIndex(columnKeyList, i, supplierMap, currMap);
            // Body row i goes to sheet row i + 1 because row 0 holds the header; detail row 0
            // lands on sheet row 1.
            excelDataEntity.createRow(0, i + 1);
            excelDataEntity.setRowValue(0, rowData, i + 1);
        }
    }

    /**
     * Builds one string cell per column key, in key order, for detail row i. Reference fields are
     * shown by number, name or model; the default branch formats generic values by type.
     */
    private List<String> getRowDataByIndex(List<String> columnKeyList, int i, Map<String, String> supplierMap,
        Map<String, String> currMap) {
        List<String> rowData = new ArrayList<>();
        // The row entity is read from the live detail grid, not from the page cache.
        DynamicObject dyObj = getModel().getEntryRowEntity(PUR_ENTRY_KEY, i);
        for (String column : columnKeyList) {
            switch (column) {
                case "supplier":
                    // groupkey3 on the detail row links it back to its summary row's supplier and
                    // currency.
                    String supplier = supplierMap.get(dyObj.getString("groupkey3"));
                    rowData.add(supplier);
                    break;
                case "curr":
                    String curr = currMap.get(dyObj.getString("groupkey3"));
                    rowData.add(curr);
                    break;
                case "checkstatus3":
                    // The stored status code is turned into its enum display name through
                    // CheckStatusEnum.fromVal.
                    String checkStatus =
                        CheckStatusEnum.NODIFFERENCE.fromVal(dyObj.getString("checkstatus3")).getName();
                    rowData.add(checkStatus);
                    break;
                case "material3":
                    Object material = dyObj.get("material3");
                    // The material column exports the material number; materialname3 and
                    // materialmodel3 below reuse the same material3 reference for name and model.
                    if (null != material && material instanceof DynamicObject) {
                        rowData.add(((DynamicObject)material).getString("number"));
                    } else {
                        rowData.add("");
                    }
                    break;
                case "materialname3":
                    Object material3 = dyObj.get("material3");
                    if (null != material3 && material3 instanceof DynamicObject) {
                        rowData.add(((DynamicObject)material3).getString("name"));
                    } else {
                        rowData.add("");
                    }
                    break;
                case "materialmodel3":
                    Object material2 = dyObj.get("material3");
                    if (null != material2 && material2 instanceof DynamicObject) {
                        rowData.add(((DynamicObject)material2).getString("modelnum"));
                    } else {
                        rowData.add("");
                    }
                    break;
                case "goods3":
                    Object goods3 = dyObj.get("goods3");
                    if (null != goods3 && goods3 instanceof DynamicObject) {
                        rowData.add(((DynamicObject)goods3).getString("number"));
                    } else {
                        rowData.add("");
                    }
                    break;
                case "basedatapropfield3":
                    Object goods = dyObj.get("goods3");
                    if (null != goods && goods instanceof DynamicObject) {
                        rowData.add(((DynamicObject)goods).getString("name"));
                    } else {
                        rowData.add("");
                    }
                    break;
                case "basedatapropfield1121":
                    Object good = dyObj.get("goods3");
                    if (null != good && good instanceof DynamicObject) {
                        rowData.add(((DynamicObject)good).getString("model"));
                    } else {
                        rowData.add("");
                    }
                    break;
                default:
                    // Default conversion: null gives "", a reference gives its name, a zero
                    // BigDecimal gives "", a Date gives yyyy-MM-dd, a Boolean gives the localized
                    // yes/no, anything else its string form.
                    Object columnVal = dyObj.get(column);
                    Object val = "";
                    if (columnVal == null) {
                        val = "";
                    } else if (null != columnVal && columnVal instanceof DynamicObject) {
                        DynamicObject dy = (DynamicObject)columnVal;
                        IDataEntityType dataEntityType = dy.getDataEntityType();
                        // For plain dynamic objects "name" is read directly; base data uses the
                        // name property its entity type declares, falling back to "name" when none
                        // is set.
                        if (!(dataEntityType instanceof BasedataEntityType)) {
                            val = ((DynamicObject)columnVal).get("name");
                        }
                        if (dataEntityType instanceof BasedataEntityType) {
                            BasedataEntityType dataEntityTypeBd = (BasedataEntityType)dataEntityType;
                            String nameProperty = dataEntityTypeBd.getNameProperty();
                            if (StringUtils.isNotBlank(nameProperty)) {
                                val = ((DynamicObject)columnVal).getString(nameProperty);
                            } else {
                                val = ((DynamicObject)columnVal).get("name");
                            }
                        }
                    } else if (columnVal instanceof BigDecimal) {
                        // compareTo is used instead of equals, so both 0 and 0.00 export as blank,
                        // while 12.50 exports as "12.50".
                        if (((BigDecimal)columnVal).compareTo(BigDecimal.ZERO) == 0) {
                            val = "";
                        } else {
                            val = columnVal;
                        }
                    } else if (columnVal instanceof Date) {
                        val = DateUtil.date2str((Date)columnVal, "yyyy-MM-dd");
                    } else if (columnVal instanceof Boolean) {
                        val = ((Boolean)columnVal).booleanValue()
                            ? ResManager.loadKDString("是", "PurHandCheckPlugin_10", "scm-pur-formplugin")
                            : ResManager.loadKDString("否", "PurHandCheckPlugin_11", "scm-pur-formplugin");
                    } else {
                        val = columnVal;
                    }
                    // Every cell is added through String.valueOf, so each value becomes text
                    // before it reaches the workbook.
                    rowData.add(String.valueOf(val));
                    break;
            }
        }
        return rowData;
    }

    public void openCheckCenter() {
        // 获取自定义参数任意类型 Object
        FormShowParameter formParamter = this.getView().getFormShowParameter();
        // The current form's custom parameters are passed unchanged, so the reopened check centre
        // starts with the same filter choices.
        Map<String, Object> customerParam = formParamter.getCustomParams();

        // 自定义参数传递
        FormShowParameter param = BillFormUtil.assembleShowDynamicFormParam("scp_checkcenter",
            customerParam, new CloseCallBack(this, "comfirmaction"), ShowType.MainNewTabPage);
        // 打开表单
        this.getView().showForm(param);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Data is loaded before the tips are set; initData(false) shows the "no data" notice when
        // nothing matches.
        initData(false);
        // Tip texts are filled after loading and start collapsed, with only the "show" label
        // visible.
        initReminder();
    }

    @Override
    public void click(EventObject evt) {
        // Toggles the tip block: "show" reveals the three tip lines and the "close" label, "close"
        // does the reverse.
        Control control = (Control)evt.getSource();
        String clickKey = control.getKey();
        switch (clickKey) {
            case "lbl_showreimburtips":
                this.getView().setVisible(Boolean.TRUE, "text_tips", "text_tips1", "text_tips2",
                    "lbl_closereimburtips");
                this.getView().setVisible(Boolean.FALSE, "lbl_showreimburtips");
                break;
            case "lbl_closereimburtips":
                this.getView().setVisible(Boolean.FALSE, "text_tips", "text_tips1", "text_tips2",
                    "lbl_closereimburtips");
                this.getView().setVisible(Boolean.TRUE, "lbl_showreimburtips");
                break;
            default:
                break;
        }
        super.click(evt);
    }

    private void initReminder() {
        // Writes the four localized tip texts into model fields, then hides the detail lines until
        // the user expands them.
        IDataModel model = getModel();
        String reminder = ResManager.loadKDString("温馨提示：", "ScpHandCheckPlugin_25", "scm-scp-formplugin");
        String reminder1 = ResManager.loadKDString(
            "1.对账数据范围包含收货/入库单（含退货）、索赔单；", "ScpHandCheckPlugin_26", "scm-scp-formplugin");
        String reminder2 = ResManager.loadKDString(
            "2.若入库单在ERP系统中已生成应付单或红蓝单核销，则对账中心不显示这些单据；",
            "ScpHandCheckPlugin_27", "scm-scp-formplugin");
        String reminder3 = ResManager.loadKDString(
            "3.最终生成对账单的金额由所选对账数据进行合计，价税合计不得小于0；",
            "ScpHandCheckPlugin_28", "scm-scp-formplugin");
        model.setValue("text_tips_title", reminder);
        model.setValue("text_tips", reminder1);
        model.setValue("text_tips1", reminder2);
        model.setValue("text_tips2", reminder3);
        this.getView().setVisible(Boolean.FALSE, "text_tips", "text_tips1", "text_tips2",
            "lbl_closereimburtips");
        this.getView().setVisible(Boolean.TRUE, "lbl_showreimburtips");
    }

    /**
     * initData 数据初始化 <br>
     * 数据
     */
    private void initData(Boolean isAutoRefresh) {
        // 审核单据合集
        List<DynamicObject> sumList = new ArrayList<>();
        // Summary and detail rows are accumulated across all periods; saleDetailList is never
        // filled here and is passed to buildCheckSumData as is.
        List<DynamicObject> purDetailList = new ArrayList<>();
        List<DynamicObject> saleDetailList = new ArrayList<>();
        // 获取对账期间
        Map<String, Map<String, Object>> periodMap = this.getCheckPeriod();
        // Reused for each period; it carries only the billdate range of that period to the check
        // service.
        Map<String, Map<String, Object>> params = new HashMap<>(2);
        // 调用PurCheckServiceImpl获取对账单汇总
        // 查询记录相关渠道id
        String jointchanneldata = getJointChannelId();
        // showmatched is copied into the page cache as "true"/"false" text, defaulting to "false"
        // when the parameter is absent.
        IPageCache pageCache = getPageCache();
        // The showmatched value comes from the form's custom show parameters, which also carry the
        // filters used below.
        Object showMatched = getView().getFormShowParameter().getCustomParams().get("showmatched");
        if (showMatched != null) {
            pageCache.put("showmatched", String.valueOf(showMatched));
        } else {
            pageCache.put("showmatched", String.valueOf(false));
        }
        // 增加其他明细实体或者其他明细交易实体字段逻辑
        List<IScpHandCheckSupport> handCheckPlugin = getExtendPlugin();
        // Extension fields and group changes are merged once before the loop, so every period
        // query uses the same extra fields and grouping.
        Set<String> entryFields = getAllExtendFields(handCheckPlugin);
        Map<String, Set<String>> entryFieldsMap = getExtendFieldsMap(handCheckPlugin);
        Map<String, Set<String>> extendGroups = getExtendCheckGroupFields(handCheckPlugin);
        Set<String> removeGroups = removeCheckGroupFields(handCheckPlugin);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // Times the whole multi-period query, including the matchable-quantity step, for the log
        // line below.
        LowTimer timer = new LowTimer();
        for (Map.Entry<String, Map<String, Object>> period : periodMap.entrySet()) {
            // Cleared each pass so only the current period's billdate bounds reach the service.
            params.clear();
            // 按期间分期查询
            params.put("billdate", period.getValue());
            // A fresh service per period, built with the merged extension fields and group
            // add/remove sets.
            PurCheckServiceImpl checkService =
                new PurCheckServiceImpl(entryFields, entryFieldsMap, extendGroups, removeGroups, false);
            // Returns a map whose "sum" entry holds summary rows and "detail" entry holds detail
            // rows for that period.
            Map<String, Object> purMap = checkService.getData(params, customParams, jointchanneldata);

            if (!CollectionUtils.isEmpty(purMap)) {
                // Details are added only for periods that produced summary rows; a period with
                // details but no summary contributes nothing.
                DynamicObjectCollection purCheckSum = (DynamicObjectCollection)purMap.get("sum");
                // 获取对账单明细数据
                if (null != purCheckSum && purCheckSum.size() > 0) {
                    sumList.addAll(purCheckSum);
                    // 汇总对账明细数据
                    DynamicObjectCollection purDetail = (DynamicObjectCollection)purMap.get("detail");
                    // Details of all periods end up in one list, which the match, virtual-data and
                    // totals steps use together.
                    purDetailList.addAll(purDetail);
                }
            }
        }
        // 查询可匹配数量并赋值到对账明细
        ScpAvailableStockBasicQtyHelper.assembleDetailmatchQty(purDetailList);
        // After this log, buildCheckSumData receives the merged lists with the matchable
        // quantities already set on the detail objects.
        log.info("initData查询对账数据时长：" + timer.msValue());
        // 组装汇总单
        buildCheckSumData(sumList, purDetailList, saleDetailList, CHECKSUM_ENTRY_KEY, isAutoRefresh);
    }

    private String getJointChannelId() {
        // The channel id comes from the custom parameter "jointchanneldata", or from
        // SystemJointChannelHelper's default when absent, and is returned as text.
        Object jointchanneldata =
            getView().getFormShowParameter().getCustomParams().get("jointchanneldata");
        if (jointchanneldata == null) {
            jointchanneldata = SystemJointChannelHelper.getDefaultJointChannelId();
        }
        return String.valueOf(jointchanneldata);
    }

    /**
     * getPeriod
     * 
     * @return
     */
    private Map<String, Map<String, Object>> getCheckPeriod() {
        // 开始时间
        long startTime = System.currentTimeMillis();
        // Result maps period index ("0", "1", ...) to a billdate range map with "<=" and ">="
        // bounds.
        Map<String, Map<String, Object>> periodMap = new HashMap<>();
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        // 根据对账日期对账标示识别
        Object byCheckDate = params.get(BYCHECKDATE);
        // Month mode: periods step back one month at a time from the cutoff date
        // (DateUtil.getPreviousNatureMonthDate with PERIOD) until they pass the earliest stock-in
        // bill. Example: a cutoff on day 27 of month M and an earliest bill on day 10 of month M-2
        // give periods 0, 1 and 2, ending on day 27 of M, M-1 and M-2. The next candidate, day 27
        // of M-3, is not after the earliest date, so the loop stops.
        if (null != byCheckDate && Boolean.parseBoolean(byCheckDate.toString())) {
            // 获取入库单最早日期
            Date earlyDate = getEarlyDate();
            // 获取之前历史周期或当前周期日期
            Date nowDate = DateUtil.getPreviousNatureMonthDate(PERIOD);
            // With no matching stock-in bill, month mode returns an empty map; initData then
            // queries nothing and reports that no data exists.
            if (null != earlyDate) {
                int index = 0;
                while (nowDate.compareTo(earlyDate) > 0) {
                    Map<String, Object> datetoMap = new HashMap<>(2);
                    datetoMap.put("<=", nowDate);
                    // Lower bound is whatever DateUtil.getDefaultPreviousMonthDate returns for the
                    // period's upper bound.
                    datetoMap.put(">=", DateUtil.getDefaultPreviousMonthDate(nowDate));
                    // The loop advances by moving the upper bound back one month; the condition
                    // compares it with the earliest bill date.
                    nowDate = DateUtil.addMonth(nowDate, -1);
                    periodMap.put(String.valueOf(index), datetoMap);
                    index++;
                }
            }
        } else {
            // datefrom至dateto合并为一个期间按照单据日期进行筛选
            Object dateto = params.get("enddate");
            // Range mode: enddate and startdate arrive as "yyyy-MM-dd HH:mm:ss" strings; each
            // missing one leaves that bound out, and with neither the period has no date bounds.
            String pattern = "yyyy-MM-dd HH:mm:ss";
            Map<String, Object> datetoMap = new HashMap<>(2);
            if (null != dateto) {
                datetoMap.put("<=", DateUtil.string2date(dateto.toString(), pattern));
            }
            Object datefrom = params.get("startdate");
            if (null != datefrom) {
                datetoMap.put(">=", DateUtil.string2date(datefrom.toString(), pattern));
            }
            // Range mode always yields exactly one period, keyed "0".
            periodMap.put("0", datetoMap);
        }
        long endTime = System.currentTimeMillis();
        log.info("getPeriod 执行时长：" + (endTime - startTime));
        return periodMap;
    }

    // 获取最早入库单日期
    private Date getEarlyDate() {
        // 物料明细分录查询结果
        String selectFields = "id,billno,billdate";
        // 执行查询 按时间升序排列
        String orderBys = "billdate";
        // Returns at most one row, ordered ascending by billdate, with the same filters
        // buildCondition gives scp_instock; its billdate is the earliest candidate date.
        DynamicObjectCollection cols = ORMUtil.queryDynamicObjectCollection("scp_instock",
            selectFields, buildCondition("scp_instock"), orderBys, 1);
        // Stays null when the query returns nothing, which getCheckPeriod treats as "no periods".
        Date earlyDate = null;
        if (null != cols && cols.size() > 0) {
            earlyDate = (Date)cols.get(0).get("billdate");
        }
        return earlyDate;
    }

    /**
     * buildCondition
     * 
     * @param entityKey
     * @return
     */
    private Map<String, Map<String, Object>> buildCondition(String entityKey) {
        // Builds a filter map in ORMUtil's format: field key mapped to an operator-to-value map.
        // Only scp_instock and scp_saloutstock set the settle-org and supplier field keys.
        Map<String, Map<String, Object>> filterMap = new HashMap<>();
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        // Settle org and supplier field paths differ by document type and are chosen in the
        // branches below.
        String settleorgKey = null;
        String supplierKey = null;
        // 未对账或开票的单据
        if (entityKey.equals("pur_return")
            || entityKey.equals("pur_instock")
            || entityKey.equals("scp_instock")
            || entityKey.equals("scp_return")
            || entityKey.equals("pur_receipt")
            || entityKey.equals("scp_receipt")) {
            // For the listed receipt, stock-in and return documents, only entries not yet checked
            // or invoiced are kept.
            Map<String, Object> isCheckInvoiceMap = new HashMap<>(1);
            isCheckInvoiceMap.put("=", Boolean.FALSE);
            filterMap.put("materialentry.ischeckorinvoice", isCheckInvoiceMap);
        }
        // 入库单与销售出库单业务类型不同，过滤条件不同
        if ("scp_instock".equals(entityKey)) {
            // Stock-in bills must not carry writeoffflag "1".
            Map<String, Object> isNotWriteOffMap = new HashMap<>(1);
            isNotWriteOffMap.put("!=", "1");
            filterMap.put("writeoffflag", isNotWriteOffMap);
            // Stock-in bills filter settle org and supplier at entry level.
            settleorgKey = "materialentry.entrysettleorg";
            supplierKey = "materialentry.settlesup";
        } else if ("scp_saloutstock".equals(entityKey)) {
            // 销售出库单过滤条件
            settleorgKey = "materialentry" + ".entrysettleorg";
            // Sales outbound bills filter the supplier on the header and exclude entries with
            // check status "B".
            supplierKey = "supplier";
            // 分录对账状态不为B
            Map<String, Object> entryCheckStatusMap = new HashMap<>(1);
            // The != "B" condition applies to the outbound entry's checkstatus field.
            entryCheckStatusMap.put("!=", "B");
            filterMap.put("materialentry" + ".checkstatus", entryCheckStatusMap);
        }
        // 累计对账数量小于等于0
        Map<String, Object> qtyMap = new HashMap<>(1);
        // Keeps only entries whose accumulated checked quantity is zero or less.
        qtyMap.put("<=", BigDecimal.ZERO);
        filterMap.put("materialentry.sumcheckqty", qtyMap);
        // 供应商
        String supplierscope = (String)params.get("supplier");
        // A supplier parameter is a comma list of ids; "101, 102,101" is trimmed, parsed to Long
        // and deduplicated to {101, 102}. A non-numeric item throws NumberFormatException.
        if (null != supplierscope && !supplierscope.isEmpty()) {
            Map<String, Object> supplierMap = new HashMap<>(1);
            supplierMap.put("in", Arrays.stream(supplierscope.split(",")).map(s -> Long.parseLong(s.trim()))
                .collect(Collectors.toSet()).toArray());
            filterMap.put(supplierKey, supplierMap);
        } else {
            // 当前用户所属商务伙伴的供应商
            List<Long> supplierList = BizPartnerUtil.getSupplierByUserOfBizPartner();
            Map<String, Object> supplierMap = new HashMap<>(1);
            supplierMap.put("in", supplierList);
            filterMap.put(supplierKey, supplierMap);
        }
        // 结算组织
        Object org = params.get("settleorg");
        // An explicit settle org list wins; permissioned settle orgs are used only when no list
        // was given.
        if (null != org) {
            String settleorgscope = (String)org;
            if (null != settleorgscope && !settleorgscope.isEmpty()) {
                Map<String, Object> settleOrgScopeMap = new HashMap<>(1);
                settleOrgScopeMap.put("in", Arrays.stream(settleorgscope.split(",")).map(s -> Long.parseLong(s.trim()))
                    .collect(Collectors.toSet()).toArray());
                filterMap.put(settleorgKey, settleOrgScopeMap);
            }
        }

        // containsKey makes the permission lookup a fallback, so an explicit settle org list is
        // never widened.
        if (!filterMap.containsKey(settleorgKey)) {
            // 查询具有结算组织权限的所有结算组织
            List<Long> permissionOrgs = OrgUtil.getHasSettlePermissionOrgs(entityKey);
            Map<String, Object> orgsMap = new HashMap<>(1);
            orgsMap.put("in", permissionOrgs);
            filterMap.put(settleorgKey, orgsMap);
        }

        // 收货组织
        Object recorg = params.get("rcvorg");
        // Receiving org list, comma separated, parsed like the supplier list and applied to the
        // header "org" field.
        if (null != recorg) {
            String rcvOrgscope = (String)recorg;
            if (null != rcvOrgscope && !rcvOrgscope.isEmpty()) {
                Map<String, Object> rcvOrgScopeMap = new HashMap<>(1);
                rcvOrgScopeMap.put("in", Arrays.stream(rcvOrgscope.split(",")).map(s -> Long.parseLong(s.trim()))
                    .collect(Collectors.toSet()).toArray());
                filterMap.put("org", rcvOrgScopeMap);
            }
        }
        // Without a receiving org list, the org filter falls back to the orgs the user may use for
        // this entity.
        if (!filterMap.containsKey("org")) {
            // 查询具有使用权限的所有使用组织
            List<Long> permissionOrgs = OrgUtil.getUserHasPermissionOrgs(entityKey);
            Map<String, Object> orgsMap = new HashMap<>(1);
            orgsMap.put("in", permissionOrgs);
            filterMap.put("org", orgsMap);
        }
        // 物料组
        String materielGroup = (String)params.get("materialgroup");
        // Material groups are expanded to their material ids by MaterialUtil, then matched against
        // the entry material.
        if (null != materielGroup && !materielGroup.isEmpty()) {
            Map<String, Object> materialMap = new HashMap<>(1);
            materialMap.put("in", MaterialUtil.getMaterialByGroup(Arrays.stream(materielGroup.split(","))
                .map(s -> Long.parseLong(s.trim())).collect(Collectors.toSet()).toArray()));
            filterMap.put("materialentry.material", materialMap);
        }
        // 过滤已审核状态单据
        Map<String, Object> statusMap = new HashMap<>(1);
        // Only audited bills are reconciled.
        statusMap.put("=", BillStatusEnum.AUDIT.getVal());
        filterMap.put("billstatus", statusMap);
        // 非VMI业务类型，或VMI业务类型且已结算
        Map<String, Object> vmiMap = new HashMap<>(1);
        // Two VMI business types make up the set that the settlement condition below tests.
        Set<Long> biztypeSet = new HashSet<>(2);
        biztypeSet.add(InitDataConstant.BUSINESSTYPE_REVMI_ID);
        biztypeSet.add(InitDataConstant.BUSINESSTYPE_VMI_ID);
        // Built as QFilters because the condition is an OR: business type outside the VMI set, or
        // inside it with vmisettle "1".
        QFilter qfilter = new QFilter("businesstype", "not in", biztypeSet);
        QFilter vmisettleFilter = new QFilter("businesstype", "in", biztypeSet)
            .and(new QFilter("vmisettle", "=", "1"));
        // or() joins the VMI-settled branch to the non-VMI branch on the same QFilter, and the
        // result sits under the "qfilter" operator key.
        qfilter.or(vmisettleFilter);
        vmiMap.put("qfilter", qfilter);
        filterMap.put("vmisettle", vmiMap);
        // 设置扩展插件过滤条件
        List<IScpHandCheckSupport> handCheckPlugins = getExtendPlugin();
        if (handCheckPlugins != null && !handCheckPlugins.isEmpty()) {
            // Each plugin receives the custom parameters and the entity key, so it can add filters
            // per document type.
            handCheckPlugins.forEach(t -> {
                Map<String, Map<String, Object>> tempParams = t.getFilterMap(params, entityKey);
                if (tempParams != null && !tempParams.isEmpty()) {
                    // putAll runs in plugin order, so when two plugins return the same key the
                    // later one wins.
                    filterMap.putAll(tempParams);
                }
            });
        }
        return filterMap;
    }

    private void buildCheckSumData(List<DynamicObject> sumList, List<DynamicObject> purDetailList,
        List<DynamicObject> saleDetailList, String entryKey, Boolean isAutoRefresh) {
        // One timer is reset between steps, so each log line measures only the step before it.
        LowTimer timer = new LowTimer();
        // 构造对账截止日期
        buildHeadEndDate();
        // The cutoff text is set before the empty check, so it shows even when no rows are found.
        IFormView view = getView();
        // 清空数据
        if (null == sumList || sumList.size() == 0) {
            // Empty result: every grid and panel total is cleared; the notice appears only for
            // user-triggered loads, not for the automatic reload after bill creation.
            clearData();
            view.updateView();
            // isAutoRefresh is true only on the reload that follows bill creation.
            if (!isAutoRefresh) {
                view.showErrorNotification(
                    ResManager.loadKDString("对不起，暂无相关数据。", "ScpHandCheckPlugin_1", "scm-scp-formplugin"));
            }
            return;
        }
        // Over the configured summary row limit the method returns without touching the grids, so
        // the previous data stays on screen.
        Integer maxCheckRow = HandCheckUtil.getMaxCheckRow("scp_check", "maxchecksumdata");
        // The limit is read from HandCheckUtil's "maxchecksumdata" setting for scp_check.
        if (sumList.size() > maxCheckRow.intValue()) {
            // 对账汇总数据超过{0}行,请缩小过滤范围重新对账
            getView().showTipNotification(MessageFormat.format(ResManager
                .loadKDString("对账汇总数据超过{0}行，请缩小过滤范围重新对账。", "ScpHandCheckPlugin_23", "scm-pur-formplugin"), maxCheckRow));
            return;
        }
        // Org rows are dropped first, since they summarise details that are about to be rebuilt.
        IDataModel model = getModel();
        // 先删除组织分录
        model.deleteEntryData(ORG_ENTRY_KEY);
        // 删除现有分录
        int i = 0;
        // The summary grid is emptied and refilled row by row below; the row index i follows
        // sumList order.
        model.deleteEntryData(entryKey);
        EntryGrid entryGrid = (EntryGrid)view.getControl(entryKey);
        // Only keys that are real properties of the summary entry are copied, so extra service
        // fields are ignored.
        List<String> properties =
            DynamicObjectUtil.getEntryentityProperties(model.getEntryEntity(entryKey).getDynamicObjectType());
        // 写入分录
        for (DynamicObject dynamicObject : sumList) {
            // Each new row is selected at creation; clearStatus later resets the selection so that
            // only the first row stays selected.
            model.createNewEntryRow(entryKey);
            // Row i is selected on the grid right after the model row is created.
            entryGrid.selectRows(i);
            Map<String, Object> purCheckMap = DynamicObjectUtil.plainObject2Map(dynamicObject);
            // If the service row cannot be flattened to a map, the method returns before the
            // match, totals and colouring steps.
            if (purCheckMap == null) {
                return;
            }
            for (Map.Entry<String, Object> entry : purCheckMap.entrySet()) {
                // Each map key that names a summary property is written into the model at row i.
                if (properties.contains(entry.getKey())) {
                    model.setValue(entry.getKey(), entry.getValue(), i);
                }
            }
            // 单独处理datefrom与dateto
            Object checkPeriod = purCheckMap.get("checkperiod");
            // checkperiod is "to:from" text; a value "B:A" gives dateto B and datefrom A, and a
            // single value sets only dateto.
            if (null != checkPeriod) {
                // Split on ":" into at most two parts; the first part is always the upper date.
                Object[] checkDates = CommonUtil.str2objs(checkPeriod.toString(), ":");
                Object dateFrom = null;
                Object dateTo = null;
                // Both dates are parsed as yyyy-MM-dd; a missing datefrom is passed as null to the
                // parser.
                if (checkDates.length > 1) {
                    dateFrom = checkDates[1];
                    dateTo = checkDates[0];
                } else {
                    dateTo = checkDates[0];
                }
                model.setValue("datefrom",
                    DateUtil.string2date(null == dateFrom ? null : dateFrom.toString(), "yyyy-MM-dd"), i);
                model.setValue("dateto",
                    DateUtil.string2date(null == dateTo ? null : dateTo.toString(), "yyyy-MM-dd"), i);
            }
            i++;
        }
        // Match mode is on unless the "unMatch" custom parameter is present; only then are
        // relation data loaded and difference totals computed.
        boolean isMatch = isMatch();
        if (isMatch) {
            // Relation data are looked up by the detail rows' entryid values.
            List<String> entryIdList = DynamicObjectUtil.getProVal2List(purDetailList.toArray(new DynamicObject[0]),
                "entryid");
            // The relation rows let HandCheckUtil.buildMatchData pair each detail with its related
            // rows.
            DynamicObjectCollection relationDatas = CheckRelationUtil.getRelationData(entryIdList);
            log.info("构造关联匹配数据时长：" + timer.msValue());
            timer.reset();
            buildMatchData(purDetailList, relationDatas, PUR_ENTRY_SUFFIX);
            log.info("构造匹配数据时长1：" + timer.msValue());
            timer.reset();
        } else {
            // Without matching, details are grouped only, and every summary row is later marked as
            // having no difference.
            buildUnMatchData(purDetailList, PUR_ENTRY_SUFFIX);
            log.info("构造匹配数据时长2：" + timer.msValue());
            timer.reset();
        }

        // 构造虚拟单据
        IPageCache pageCache = getPageCache();
        // Both build paths leave the grouped details in the page cache; they are read back here as
        // one list.
        List<Map<String, Object>> allDetails = HandCheckUtil.getAllDetailCache(pageCache);
        // 关联
        HandCheckUtil.fillMatchData(model, allDetails, PUR_ENTRY_SUFFIX, true);
        // Difference totals come from the detail grid after fillMatchData, so they reflect the
        // match results.
        if (isMatch) {
            buildDiffSumData();
        } else {
            setUndiffStatus(entryKey);
        }
        // Virtual rows are built for stock-in and return documents from the same cached detail
        // list.
        HandCheckUtil.buildVirtualData(allDetails, "scp_instock", PUR_ENTRY_SUFFIX);
        HandCheckUtil.buildVirtualData(allDetails, "scp_return", PUR_ENTRY_SUFFIX);
        // 构造金额数量汇总值
        buildCheckSumData(purDetailList);
        // 修改汇总分录状态颜色
        setStatusColumnFontColor(entryKey, "");
        // 取消分录默认选中状态
        clearStatus(CHECKSUM_ENTRY_KEY);
        // Detail selection is cleared too, while clearStatus above reselects the first summary
        // row.
        clearStatus(PUR_ENTRY_KEY);
        log.info("buildCheckData 构造数据执行时长：" + timer.msValue());
    }

    /**
     * 构造最终关联匹配数据
     *
     * @param purDetailList
     * @param relationDatas
     * @param suffix
     */
    protected void buildMatchData(List<DynamicObject> purDetailList, DynamicObjectCollection relationDatas,
        String suffix) {
        // Delegates to HandCheckUtil with the group fields of the current check implementation;
        // the page cache receives the matched details per group key.
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        IPageCache pageCache = this.getPageCache();
        // Group fields come from getCheckGroups, so a change in HandCheckImpl's grouping changes
        // how details are keyed.
        String[] groupKeys = getCheckGroups();
        // The detail grid key and suffix tell HandCheckUtil which columns to fill.
        HandCheckUtil.buildMatchData(model, pageCache, purDetailList, relationDatas, PUR_ENTRY_KEY, groupKeys,
            suffix);
    }

    // 构造对账截止日期
    private void buildHeadEndDate() {
        // Shows the cutoff date: the "enddate" parameter if present, else the cutoff from
        // DateUtil.getPreviousNatureMonthDate(PERIOD) formatted to the second.
        FormShowParameter params = getView().getFormShowParameter();
        // 获取搜索参数
        String endDate = params.getCustomParam("enddate");
        // enddate is shown as passed; only the computed fallback goes through the date formatter.
        if (null == endDate) {
            // 替换为当前周期日期
            Date nowDate = DateUtil.getPreviousNatureMonthDate(PERIOD);
            // The fallback uses the same cutoff as month-mode periods, so header and queries
            // agree.
            endDate = DateUtil.date2str(nowDate, "yyyy-MM-dd HH:mm:ss");
        }
        // Written into a display text field; no query reads it back.
        getModel().setValue("enddatetext",
            MessageFormat.format(ResManager.loadKDString("对账截止日期：{0}", "ScpHandCheckPlugin_2", "scm-scp-formplugin"),
                endDate));
    }

    /**
     * 设置单据
     * 
     * @param purDetail
     */
    private void buildCheckSumData(List<DynamicObject> purDetail) {
        // 采购合计
        Set<String> billNoSet = new HashSet<>((int)(purDetail.size() / 0.75));
        // Counts distinct bill numbers and sums detail tax amounts; details on two bills with
        // amounts 100, 50 and -20 give becheckedbill 2 and sumamount 130.
        BigDecimal sumTaxAmount = BigDecimal.ZERO;
        for (DynamicObject detail : purDetail) {
            // The set removes duplicate bill numbers, so a bill with several detail rows counts
            // once.
            billNoSet.add(detail.getString("billno"));
            sumTaxAmount = sumTaxAmount.add(detail.getBigDecimal("taxamount"));
        }
        // 采购数据面板合计
        IDataModel model = getModel();
        // These two panel values are reset to zero by clearData when nothing is found.
        model.setValue("becheckedbill", billNoSet.size());
        model.setValue("sumamount", sumTaxAmount);
    }

    private void buildDiffSumData() {
        // Counts bills and sums diffamt3 over detail rows whose status is not NODIFFERENCE; it
        // reads the detail grid, so it must run after fillMatchData.
        IDataModel model = this.getModel();
        // 异常单据数
        Set<String> billNoSet = new HashSet<>();
        BigDecimal sumDiffTaxAmount = BigDecimal.ZERO;
        // Reads the detail grid as filled at this point, not the page cache.
        DynamicObjectCollection purDetailCols = model.getEntryEntity(PUR_ENTRY_KEY);
        for (DynamicObject purDetailCol : purDetailCols) {
            String checkStatus = purDetailCol.getString("checkstatus3");
            // Rows without a difference are skipped, so only differing rows feed the count and the
            // sum.
            if (CheckStatusEnum.NODIFFERENCE.getVal().equals(checkStatus)) {
                continue;
            }
            // A bill with several differing rows counts once in exceptionbill.
            billNoSet.add(purDetailCol.getString("billno3"));
            sumDiffTaxAmount = sumDiffTaxAmount.add(purDetailCol.getBigDecimal("diffamt3"));
        }
        // 异常数据面板合计
        model.setValue("exceptionbill", billNoSet.size());
        model.setValue("sumdiffamount", sumDiffTaxAmount);
    }

    /**
     * 根据分录数据构造左边组织数据
     */
    protected void buildLeftOrgData(String entryKey, String suffix, String sumKey) {
        // Groups the rows of entryKey by the org in field sumKey + suffix (invorg3 from
        // entryRowClick) and sums taxamount + suffix per org; rows without an org are skipped.
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // 构造组织结构
        // 先删除组织分录
        model.deleteEntryData(ORG_ENTRY_KEY);
        // 组装分录数据
        DynamicObjectCollection checkSumCols = model.getEntryEntity(entryKey);
        // 将分录数据按组织合并
        Map<String, OrgSumInfo> orgSumMap = new HashMap<>();
        // Details of orgs 10, 10 and 20 with amounts 30, 20 and 5 give two org rows: 10 with 50
        // and 20 with 5.
        for (DynamicObject checkSumCol : checkSumCols) {
            // sumKey + suffix, e.g. "invorg" + "3", names the detail field holding the org.
            DynamicObject settleOrg = checkSumCol.getDynamicObject(sumKey + suffix);
            if (null == settleOrg) {
                continue;
            }
            BigDecimal taxAmount = checkSumCol.getBigDecimal("taxamount" + suffix);
            // Orgs are keyed by their primary key as text, so two references to the same org
            // merge.
            String orgId = settleOrg.getPkValue().toString();
            // 构造组织和当前合计金额
            OrgSumInfo sumInfo = orgSumMap.get(orgId);
            // The first row of an org seeds the sum; later rows add to it.
            if (null == sumInfo) {
                sumInfo = new OrgSumInfo();
                sumInfo.setOrg(settleOrg);
                sumInfo.setSumTaxAmount(taxAmount);
            } else {
                sumInfo.addSumTaxAmount(taxAmount);
            }
            // Putting the same instance back is harmless; new instances need this put.
            orgSumMap.put(orgId, sumInfo);
        }
        // 写入组织分录结构
        TableValueSetter ts = new TableValueSetter();
        // Org row order follows HashMap iteration, not the order of the detail rows.
        int index = 0;
        for (Map.Entry<String, OrgSumInfo> data : orgSumMap.entrySet()) {
            ts.set("org", data.getValue().getOrg().getPkValue(), index);
            ts.set("orgsumamount", data.getValue().getSumTaxAmount(), index);
            index++;
        }
        // All org rows are created in one batch from the table setter.
        model.batchCreateNewEntryRow(ORG_ENTRY_KEY, ts);
    }

    protected void setStatusColumnFontColor(String entryKey, String suffix) {
        // Colours the status column of each row: code "2" red, every other code, including empty,
        // green.
        EntryGrid grid = getControl(entryKey);
        IDataModel model = this.getModel();
        DynamicObjectCollection col = model.getEntryEntity(entryKey);
        List<CellStyle> cellStyles = new ArrayList<>(col.size());
        int i = 0;
        for (DynamicObject rowEntity : col) {
            // The status field is "checkstatus" + suffix, so the summary grid passes "" and the
            // detail grid passes "3".
            String checkStatus = rowEntity.getString("checkstatus" + suffix);
            String color = "#000000"; // 默认 黑色
            // Only code "2" counts as a difference for colouring.
            if ("2".equals(checkStatus)) { // 差异状态为红色
                color = "#ff0000";
            } else { // 非差异状态为绿色
                color = "#00bf5f";
            }
            CellStyle cs = new CellStyle();
            cs.setForeColor(color);
            cs.setRow(i);
            cs.setFieldKey("checkstatus" + suffix);
            cellStyles.add(cs);
            i++;
        }
        // One style per row, applied in one call; the list replaces the grid's cell styles.
        grid.setCellStyle(cellStyles);
    }

    /**
     * 生成对账单
     *
     */
    private void createCheckBill() {
        // Bill creation: validate the selected details, group them by group key, build one bill
        // per selected summary row, check deductions, lock suppliers, save, write back, reload and
        // open the result.
        IDataModel model = getModel();
        IFormView view = getView();
        EntryGrid grid = getControl(CHECKSUM_ENTRY_KEY);
        // Summary selection decides which groups become bills; detail selection decides which rows
        // go into them.
        int[] selectIndex = grid.getSelectRows();
        // Without any selected summary row nothing is built and a message asks for a selection.
        if (selectIndex.length == 0) {
            // 没有可以生成对账单的数据，请选择明细分录。
            view.showMessage(ResManager.loadKDString("没有可以生成对账单的数据，请选择明细分录。", "ScpHandCheckPlugin_3",
                "scm-scp-formplugin"));
            return;
        }
        // Summary row entities are read by index from the model, in selection order.
        List<DynamicObject> selectRows = new ArrayList<>(selectIndex.length);
        for (int i = 0; i < selectIndex.length; i++) {
            selectRows.add(model.getEntryRowEntity(CHECKSUM_ENTRY_KEY, selectIndex[i]));
        }
        // 汇总行选中
        List<DynamicObject> checkDynamicList = new ArrayList<>(selectRows.size());
        // 根据选中数据获取明细分录
        List<DynamicObject> purObjs = DynamicFormUtil.getSelectedData(view, model, PUR_ENTRY_KEY);
        // Verification result keys are "succed" (Boolean) and "message"; the map stays empty when
        // verification does not run.
        Map<String, Object> verifyRowMessage = new HashMap<>(1024);
        // Row verification runs only when the channel has the "self" joint type.
        if (SystemJointChannelHelper.hasSpecJointType(getJointChannelId(), "self")) {
            verifyRowMessage.putAll(HandCheckUtil.getVerifyRowMessage(purObjs, "3"));
        }
        // 明细行校验不通过
        Object success = verifyRowMessage.get("succed");
        // A missing "succed" entry counts as passed; only an explicit false stops here.
        if (success != null && !((Boolean)success).booleanValue()) {
            getView().showMessage(verifyRowMessage.get("message").toString());
            return;
        }

        // isValideRow shows its own message before returning false.
        if (!isValideRow(purObjs)) {
            return;
        }
        // 将选中的明细数据根据对账组key分组
        // 对账组key作为输入条件
        Map<String, List<DynamicObject>> groupKey_purObjsMap = new HashMap<>((int)(purObjs.size() / 0.75));
        // Details are grouped by groupkey3 so each summary row finds its own selected details.
        for (DynamicObject col : purObjs) {
            String groupKey = col.getString("groupkey3");
            List<DynamicObject> purObjsList = groupKey_purObjsMap.get(groupKey);
            if (null == purObjsList) {
                purObjsList = new ArrayList<>();
            }
            purObjsList.add(col);
            groupKey_purObjsMap.put(groupKey, purObjsList);
        }
        // 需要锁定的供应商id集合
        Set<String> supplieridSet = new HashSet<>();
        // 构造生成单据
        List<IScpHandCheckSupport> handCheckPlugins = getExtendPlugin();
        // Summary rows whose group has no selected detail are skipped, so they produce no bill.
        for (DynamicObject checkSum : selectRows) {
            if (null == checkSum) {
                continue;
            }
            // 获取汇总行key
            String checkGroupKey = checkSum.getString(GROUPKEY);
            // Looks up the selected details of this summary row by its group key.
            List<DynamicObject> selectDetailObjs = groupKey_purObjsMap.get(checkGroupKey);
            // A group with no selected details creates no bill and locks no supplier.
            if (null == selectDetailObjs || selectDetailObjs.size() == 0) {
                continue;
            }
            // Header totals from the summary row are later replaced by the entry-based sums built
            // for entryentity1.
            DynamicObject billObj = this.createCheckBillHead(checkSum);
            // Entries are built twice from the same details: entryentity1 with extension plugins
            // and totals, then materialentry without either.
            this.createCheckBillEntryByEntryKey(billObj, selectDetailObjs, checkGroupKey, "entryentity1",
                handCheckPlugins);
            // The materialentry pass passes null plugins, so only the entryentity1 entries get
            // extension values.
            this.createCheckBillEntryByEntryKey(billObj, selectDetailObjs, checkGroupKey, "materialentry", null);
            checkDynamicList.add(billObj);
            // Only rows with a supplier reference are locked; the bill is still added without one.
            if (checkSum.get("supplier") == null || !(checkSum.get("supplier") instanceof DynamicObject)) {
                continue;
            }
            supplieridSet.add(((DynamicObject)checkSum.get("supplier")).getPkValue().toString());
        }
        // An empty list means no summary row had selected details.
        if (checkDynamicList.size() > 0) {
            // Any deduction validation text aborts before locking or saving.
            StringBuilder sb = PurCheckMappingUtils.validateDeduction(checkDynamicList, "entryentity1", "1");
            if (sb.length() > 0) {
                String errmsg = ResManager.loadKDString("生成对账单失败。", "ScpHandCheckPlugin_11", "scm-pur-formplugin");
                getView().showMessage(errmsg, sb.toString(), MessageTypes.Default);
                return;
            }
            // 锁定供应商
            Set<String> sucessSupplieridSet = new HashSet<>();
            // sucessSupplieridSet starts empty, so the finally block releases nothing if locking
            // throws.
            try {
                // If any supplier could not be flagged, another session is generating bills for
                // it, and the whole batch is abandoned.
                sucessSupplieridSet = this.lockedData(supplieridSet);
                // A smaller result set than the requested set means at least one supplier failed;
                // the flags already set are released in finally.
                if (sucessSupplieridSet.size() < supplieridSet.size()) {
                    view.showMessage(
                        ResManager.loadKDString("所选择的单据有人正在生成对账单，请稍后刷新页面再重新生成。", "ScpHandCheckPlugin_10",
                            "scm-scp-formplugin"));
                    return;
                }
                // All bills are saved in one operation; failure or no bill numbers shows the
                // operation's messages and stops before write-back.
                OperationResult opResult = SaveServiceHelper.saveOperate("scp_check",
                    checkDynamicList.toArray(new DynamicObject[0]), null);
                // Error details are joined from the operation's error and validation info.
                if (null == opResult.getBillNos() || !opResult.isSuccess()) {
                    // 生成对账单失败；
                    getView().showMessage(
                        ResManager.loadKDString("生成对账单失败。", "ScpHandCheckPlugin_11", "scm-scp-formplugin"),
                        opResult.getMessage()
                            + ExceptionUtil.getErrorInfoDetails(opResult.getAllErrorOrValidateInfo()),
                        MessageTypes.Default);
                    return;
                }
                // 生成后更新采购-订单分录核对流程
                updateOrderCheckData(checkDynamicList);
                // The saved bills are reloaded by their new ids with only the entry fields needed
                // for the order write-back.
                DynamicObject[] objs = BusinessDataServiceHelper.load("scp_check",
                    "id,billno,entryentity1.qty1,entryentity1.taxamount1,entryentity1.srcbilltype1,entryentity1.poentryId1",
                    new QFilter[] {new QFilter("id", "in", opResult.getSuccessPkIds())});
                // Writes back to purchase orders from entryentity1, with field suffix "1" and
                // action "audit".
                BatchCheckUtil.writeBackPurOrder(objs, "entryentity1", "1", "audit");
                // 重新后台查询，调用initData更新数据
                resetCheckData();
                // 打开生成的对账单
                openCheckPage(objs);
            } finally {
                // Supplier flags set by this call are always removed, whether saving succeeded,
                // failed or threw.
                clearLockedData(sucessSupplieridSet);
            }
        } else {
            // 没有可以生成对账单的数据，请选择明细分录。
            view.showMessage(ResManager.loadKDString("没有可以生成对账单的数据，请选择明细分录。", "ScpHandCheckPlugin_3",
                "scm-scp-formplugin"));
        }
    }

    private void resetCheckData() {
        // Reloads the data after bill creation and reselects the summary rows of the same groups,
        // since row indexes change when summaries disappear.
        EntryGrid SumGrid = getControl(CHECKSUM_ENTRY_KEY);
        // Group keys are taken from the old selection before initData rebuilds the grid.
        Set<String> selectedGroupKeys = new HashSet<>(1024);
        // Selected row indexes refer to the grid as it was before the reload.
        int[] selectRows = SumGrid.getSelectRows();
        for (int index = 0; index < selectRows.length; index++) {
            // The group key of each selected summary row.
            selectedGroupKeys.add(getModel().getEntryRowEntity(CHECKSUM_ENTRY_KEY, selectRows[index]).getString(GROUPKEY));
        }
        // 数据变更，重新从后台查询数据
        initData(true);
        // 更新面板
        getView().updateView(CHECKSUM_ENTRY_KEY);
        // Fetched again after updateView so selection is applied to the refreshed control.
        SumGrid = getControl(CHECKSUM_ENTRY_KEY);
        // Rows are matched by group key, not index, against the reloaded summaries.
        DynamicObjectCollection checkSum = getModel().getEntryEntity(CHECKSUM_ENTRY_KEY);
        List<Integer> newSelectRows = new ArrayList<>(selectedGroupKeys.size());
        // Groups whose summaries vanished after the reload are not reselected.
        for (int indexRow = 0; indexRow < checkSum.size(); indexRow++) {
            if (selectedGroupKeys.contains(checkSum.get(indexRow).getString(GROUPKEY))) {
                newSelectRows.add(indexRow);
            }
        }
        for (int row : newSelectRows) {
            SumGrid.selectRows(row);
            // Triggering the row click reloads the detail and org grids for the reselected rows
            // through entryRowClick.
            SumGrid.entryRowClick(row);
        }
        // Refreshes the detail grid view after the reselection.
        getView().updateView(PUR_ENTRY_KEY);
    }

    /**
     * 清除缓存
     * 
     * @param sucessSupplieridSet Set<String>
     */
    private void clearLockedData(Set<String> sucessSupplieridSet) {
        // Removes the "_scm_handcheck" flags, releasing the suppliers for other sessions.
        for (String supplierid : sucessSupplieridSet) {
            cache.remove(supplierid + "_scm_handcheck");
        }
    }

    /**
     * 加锁
     * 
     * @param supplieridSet
     */
    protected Set<String> lockedData(Set<String> supplieridSet) {
        // Returns the suppliers this call managed to flag. Each flag is checked and set inside a
        // short distributed lock, so two sessions cannot both see it absent; the cache flag, not
        // the lock, lasts until clearLockedData.
        Set<String> sucessSupplieridSet = new HashSet<>();
        for (String supplierid : supplieridSet) {
            // One distributed lock per supplier id in fast mode; a null lock skips that supplier,
            // leaving it out of the result.
            DLock lock = DLock.create(supplierid).fastMode();
            if (lock == null) {
                continue;
            }
            // Waits up to 50000 ms; a supplier whose lock is not obtained in that time stays out
            // of the result.
            boolean flag = lock.tryLock(50000L);
            if (flag) {
                try {
                    // An existing flag means another session holds the supplier, so it is not
                    // added.
                    String isExist = cache.get(supplierid + "_scm_handcheck", String.class);
                    // The flag is written only while the lock is held, making check and set one
                    // step.
                    if (isExist == null) {
                        cache.put(supplierid + "_scm_handcheck", "isExist_Flag");
                        sucessSupplieridSet.add(supplierid);
                    }
                } finally {
                    if (lock != null) {
                        lock.unlock();
                    }
                }
            }
        }
        return sucessSupplieridSet;
    }

    /**
     * 对账数据生成，更新pur_ordercheck反写对账状态
     * 
     * @param checkDynamicList List<DynamicObject>
     */
    protected void updateOrderCheckData(List<DynamicObject> checkDynamicList) {
        // Collects purchase order numbers from the new bills' entryentity1 entries, refreshes
        // pur_ordercheck entries for those orders, then updates their check data with action
        // "audit".
        List<String> poBillNoList = DynamicObjectUtil.getProVal2List(checkDynamicList.toArray(new DynamicObject[0]),
            "entryentity1", "pobillno1");
        // 按订单编号过滤
        Map<String, Map<String, Object>> param = new HashMap<>(1);
        // Filters pur_ordercheck by the collected order numbers.
        Map<String, Object> billNoMap = new HashMap<>();
        billNoMap.put("in", poBillNoList);
        param.put("billno", billNoMap);
        // The entry refresh runs before the status update on the same orders.
        OrderCheckUtil.updateOrderCheckentry("pur_ordercheck", param);
        // 更新对账
        OrderCheckUtil.updateOrderCheckDataByPoBillNo(poBillNoList, "audit");
    }

    /**
     * isValideRow 判断当前选择的行是否可以生成对账单 <br>
     * 不能存在差异且未生成过对账单
     * 
     * @param cols
     * @return
     */
    private boolean isValideRow(List<DynamicObject> cols) {
        // Rejects the selection if any detail has a difference, if an order entry already has
        // status "D" in pur_ordercheck, or if a pur_check bill already references one of the
        // source entries.
        IFormView view = getView();
        // Row numbers in messages are 1-based positions in the selected detail list.
        int i = 0;
        List<Object> diffRows = new ArrayList<>(cols.size());
        // 入库/收货明细分录id
        List<String> inOrRcvEntryIds = new ArrayList<>(cols.size());
        List<String> poEntryPks = new ArrayList<>(cols.size());
        List<Object> haveCheck = new ArrayList<>(cols.size());
        // First pass collects ids for the two batch queries, so each check costs one query instead
        // of one per row.
        for (DynamicObject obj : cols) {
            String inOrRcvEntryId = obj.getString("entryid3");
            // Blank and "0" entry ids are skipped, so rows without a source entry never count as
            // already checked.
            if (StringUtils.isNotBlank(inOrRcvEntryId) && !"0".equals(inOrRcvEntryId)) {
                inOrRcvEntryIds.add(inOrRcvEntryId);
            }
            String poentryid = obj.getString("poentryid3");
            // An empty order entry id adds nothing to the order-status query.
            if (!poentryid.isEmpty()) {
                poEntryPks.add(poentryid);
            }
        }
        // 判断采购明细分录对账是否完成 以明细分录上游id为主键
        // 订单明细分录对账状态 key:poentryid value:status
        Map<String, String> poEntryPkOfStatus = new HashMap<>(poEntryPks.size());
        // Loads the order-check status per order entry id; the dataset is closed in finally.
        DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
            "pur_ordercheck", "id,entryentity.poentryid poentryid,entryentity.status status",
            new QFilter[] {new QFilter("entryentity.poentryid", "in", poEntryPks)}, "id");
        try {
            // If several rows share an order entry id, the last one read wins.
            dataSet.forEach(row -> poEntryPkOfStatus.put(row.getString("poentryid"), row.getString("status")));
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        // 已生成对账单的来源分录id
        List<String> existCheckBill = new ArrayList<>(1024);
        // Any pur_check bill whose materialentry source entry matches a selected row marks the
        // selection as already checked.
        DataSet dataSet1 = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "pur_check",
            "id,materialentry.srcentryid srcentryid",
            new QFilter[] {new QFilter("materialentry.srcentryid", "in", inOrRcvEntryIds)}, "id");
        try {
            dataSet1.forEach(row -> existCheckBill.add(row.getString("srcentryid")));
        } finally {
            if (dataSet1 != null) {
                dataSet1.close();
            }
        }
        // Second pass over the same rows applies the status checks.
        for (DynamicObject obj : cols) {
            String checkStatus = obj.getString("checkstatus3");
            String poentryid = obj.getString("poentryid3");
            // A detail without an order entry id finds no status and cannot trip the "D" check.
            String orderCheckStatus = poEntryPkOfStatus.get(poentryid);
            // Incremented before the checks, so the first row is reported as row 1.
            i++;
            // Status "D" on the order-check entry means that order line is already reconciled.
            if (orderCheckStatus != null && "D".equals(orderCheckStatus)) {
                haveCheck.add(i);
            }
            // Only status "1" counts as no difference; any other code, including empty, is
            // reported.
            if ("1".equals(checkStatus)) {
                continue;
            }
            diffRows.add(i);
        }
        // The message stays empty in the already-checked case, which shows only the title.
        StringBuilder checkMsgInfo = new StringBuilder();
        // 存在差异
        if (diffRows.size() > 0) {
            // Lists the differing row numbers, e.g. rows 2 and 5 when those two of the selection
            // differ.
            checkMsgInfo.append(MessageFormat.format(
                ResManager.loadKDString("第{0}行有差异。", "ScpHandCheckPlugin_4", "scm-scp-formplugin"),
                CommonUtil.objs2str(diffRows.toArray(new Object[0]))));

            view.showMessage(ResManager.loadKDString("所选明细数据存在差异，无法生成对账单。", "ScpHandCheckPlugin_5",
                "scm-scp-formplugin"), checkMsgInfo.toString(), MessageTypes.Default);
            return false;
        } else if (!(haveCheck.isEmpty() && existCheckBill.isEmpty())) {
            // 所选明细数据已经生成对账单，无法生成对账单
            view.showMessage(ResManager.loadKDString("所选明细数据已经生成对账单，无法生成对账单。", "ScpHandCheckPlugin_9",
                "scm-scp-formplugin"), checkMsgInfo.toString(), MessageTypes.Default);
            // Differences are reported first; the already-checked message shows only when no row
            // differs.
            return false;
        }
        return true;
    }

    /**
     * openCheckPage 打开对账页面 <br>
     * 多张打开列表，单张打开单据
     * 
     * @param objs
     */
    private void openCheckPage(Object[] objs) {
        // More than one bill shows the count and numbers and opens the scp_check list; exactly one
        // opens that bill in edit mode in a new tab.
        if (objs == null) {
            return;
        }
        // 超过一张单据
        if (objs.length > 1) {
            // The bill numbers are joined into one text for the message body.
            String billNoStr = DynamicObjectUtil.getBillPro2Str(objs, "billno");
            getView().showMessage(
                MessageFormat.format(ResManager.loadKDString("生成了{0}张对账单。", "ScpHandCheckPlugin_6", "scm-scp-formplugin"),
                    objs.length),
                MessageFormat.format(ResManager.loadKDString("单据编号为：{0}。", "ScpHandCheckPlugin_7", "scm-scp-formplugin"),
                    billNoStr),
                MessageTypes.Default);
            // The list opens without filters.
            ListShowParameter parameter = BillFormUtil.assembleShowListFormParam("scp_check", null,
                new CloseCallBack());
            getView().showForm(parameter);
        } else {
            // The single bill's primary key is cast to Long for the show parameter.
            BillShowParameter param = BillFormUtil.assembleShowBillFormParam("scp_check",
                ShowType.MainNewTabPage, OperationStatus.EDIT, (Long)((DynamicObject)objs[0]).getPkValue(), null, null);
            getView().showForm(param);
        }
    }

    /**
     * createCheckBillHead 创建对账单单据头 <br>
     * 对象生成
     * 
     * @param checkSum
     * @return
     */
    private DynamicObject createCheckBillHead(DynamicObject checkSum) {
        // Builds an unsaved scp_check header from a summary row: org from settleorg, currency,
        // supplier with its business partner, dates and amounts, status SAVE.
        DynamicObject billObj = ORMUtil.newDynamicObject("scp_check");
        // Bill date and create time are both taken from the current clock.
        billObj.set("billdate", new Date());
        if (checkSum.get("settleorg") != null) {
            billObj.set("org", ((DynamicObject)checkSum.get("settleorg")).getPkValue());
        }
        if (checkSum.get("loccurr") != null) {
            billObj.set("loccurr", ((DynamicObject)checkSum.get("loccurr")).getPkValue());
        }
        Object supplier = checkSum.get("supplier");
        if (supplier instanceof DynamicObject) {
            Long supPk = (Long)((DynamicObject)supplier).getPkValue();
            billObj.set("supplier", supPk);
            billObj.set("bizpartner", BizPartnerUtil.getBizPartnerBySupplier(supPk));
        }
        if (checkSum.get("curr") != null) {
            billObj.set("curr", ((DynamicObject)checkSum.get("curr")).getPkValue());
        }
        // These four amounts are placeholders; createCheckBillEntryByEntryKey replaces them with
        // sums over the entryentity1 entries.
        billObj.set("sumtaxamount", checkSum.get("cfmamt"));
        billObj.set("sumamount_in", checkSum.get("taxamount"));
        billObj.set("sumamount", checkSum.get("outtaxamount"));
        billObj.set("sumdiffamt", checkSum.get("diffamt"));
        billObj.set("datefrom", checkSum.get("datefrom"));
        billObj.set("dateto", checkSum.get("dateto"));
        // Invoice type fields are fixed values for every generated bill.
        billObj.set("invtype", "1");
        billObj.set("invtypeid", 961639799666521088L);
        billObj.set("billstatus", BillStatusEnum.SAVE.getVal());
        billObj.set("invdetail", "1");
        billObj.set("creator", Long.valueOf(RequestContext.get().getUserId()));
        billObj.set("createtime", new Date());
        // 设置单据来源
        billObj.set("origin", "1");
        // The id is assigned here, before saving, from DBServiceHelper.genLongIds.
        billObj.set("id", DBServiceHelper.genLongIds("", 1)[0]);
        return billObj;
    }

    /**
     * createCheckBillEntryByEntryKey 按分录标识创建对账单分录
     *
     * @param billObj 对象
     * @param detailCol 集合
     * @param checkGroupKey key
     * @param entryKey String
     * @param handCheckPlugins 扩展插件
     */
    private void createCheckBillEntryByEntryKey(DynamicObject billObj, List<DynamicObject> detailCol,
        String checkGroupKey, String entryKey, List<IScpHandCheckSupport> handCheckPlugins) {
        // Adds one entry per detail whose groupkey3 equals checkGroupKey, numbering them from 1.
        // For entryentity1 it also sums amounts and sets the header totals; for any other key only
        // inputamount is set on the header.
        DynamicObjectCollection entrys = billObj.getDynamicObjectCollection(entryKey);
        // seq is written directly through its property, since the entries are built outside a form
        // model.
        IDataEntityProperty propSeq = entrys.getDynamicObjectType().getProperties().get("seq");
        // Sequence numbers restart at 1 for each entry collection.
        int seqIndex = 1;
        // 汇总总金额
        BigDecimal outSumAmount = BigDecimal.ZERO;
        // inSumAmount excludes deduction-type documents, which go to deductsumtaxamount instead.
        BigDecimal inSumAmount = BigDecimal.ZERO;
        BigDecimal sumDiffamt = BigDecimal.ZERO;
        BigDecimal sumTax = BigDecimal.ZERO;
        // Starts true and turns false if any detail lacks inputamount3.
        Boolean inputamountBool = true;
        BigDecimal deductsumtaxamount = BigDecimal.ZERO;
        // Source bill types treated as deductions, compared with each entry's srcbilltype1.
        Set<String> deductBill = PurCheckMappingUtils.getDeductBill();
        Object taxtype = null;
        // Details of other groups are skipped, so the same list could be passed for several
        // groups.
        for (DynamicObject detail : detailCol) {
            // groupkey3 is read with toString, so every detail must carry a group key.
            String detailGroupKey = detail.get("groupkey3").toString();
            // 如果分组key不相等，不处理
            if (!detailGroupKey.equals(checkGroupKey)) {
                continue;
            }
            DynamicObject entry;
            // 创建entry
            if ("entryentity1".equals(entryKey)) {
                // entryentity1 entries use suffix "1" and receive extension plugin values for
                // entry and header.
                entry = this.createEntryBySuffix(detail, entrys.getDynamicObjectType(), "1", handCheckPlugins,
                    billObj);
                String srcBillType = entry.getString("srcbilltype1");
                // 抵扣单据单独汇总
                if (deductBill.contains(srcBillType)) {
                    // Deduction-type entries add to the deduction total only; the in-amount,
                    // difference and tax sums below take every entry.
                    deductsumtaxamount =
                        deductsumtaxamount.add(CommonUtil.getBigDecimalPro(entry.get("intaxamount1")));
                } else {
                    inSumAmount = inSumAmount.add(CommonUtil.getBigDecimalPro(entry.get("intaxamount1")));
                    // Tax type comes from the first non-deduction detail; later details do not
                    // change it.
                    if (taxtype == null) {
                        taxtype = detail.get("taxtype3");
                    }
                }
                outSumAmount = outSumAmount.add(CommonUtil.getBigDecimalPro(entry.get("outtaxamount1")));
                sumDiffamt = sumDiffamt.add(CommonUtil.getBigDecimalPro(entry.get("diffamt1")));
                sumTax = sumTax.add(CommonUtil.getBigDecimalPro(entry.get("tax1")));
            } else {
                entry = this.createEntryBySuffix(detail, entrys.getDynamicObjectType(), "", null, null);
            }
            // 设置分录号
            propSeq.setValueFast(entry, seqIndex);
            // The counter advances only for details that produced an entry.
            seqIndex++;
            // 添加分录
            entrys.add(entry);
            // 任一明细未录入金额则整单标记为否
            Boolean inputamount = detail.getBoolean("inputamount3");
            // A null inputamount3 counts as "not entered".
            if (inputamount == null || !inputamount) {
                inputamountBool = false;
            }
        }
        // Set after each call; the materialentry pass runs on the same details, so it writes the
        // same value.
        billObj.set("inputamount", inputamountBool);
        if ("entryentity1".equals(entryKey)) {
            billObj.set("taxtype", taxtype);
            billObj.set("deductsumtaxamount", deductsumtaxamount);
            // Sum tax amount equals in-amount plus deductions; in-amount 1000 with deductions of
            // -200 gives 800.
            BigDecimal sumtaxamount = inSumAmount.add(deductsumtaxamount);
            billObj.set("sumtaxamount", sumtaxamount);
            billObj.set("sumamount", outSumAmount);
            billObj.set("sumamount_in", inSumAmount);
            billObj.set("sumdiffamt", sumDiffamt);
            billObj.set("sumtax", sumTax);
        }
        // The collection is set back on the header after the entries are added.
        billObj.set(entryKey, entrys);
    }

    /**
     * 创建对账单分录
     */
    private DynamicObject createEntryBySuffix(DynamicObject detail, DynamicObjectType type, String suffix,
        List<IScpHandCheckSupport> handCheckPlugins, DynamicObject headBill) {
        // 创建entry
        DynamicObject entry = ORMUtil.newDynamicObject(type);
        // Copies one detail row into a new entry of the given type, appending suffix to each
        // target field ("1" for entryentity1, "" for materialentry); amount is confirmed amount
        // minus tax.
        entry.set("jointdatachannelid" + suffix, getJointChannelId());
        entry.set("pobillno" + suffix, detail.get("pobillno3"));
        entry.set("inbillno" + suffix, detail.get("billno3"));
        // Only suffix "1" entries get inbound date, exchange rate and local currency; others get
        // the bill date as outbound date.
        if ("1".equals(suffix)) {
            entry.set("inbilldate" + suffix, detail.get("billdate3"));
            entry.set("entryexchrate", detail.get("exchrate3"));
            entry.set("entryloccurr", detail.get("loccurr3"));

        } else {
            entry.set("outbilldate", detail.get("billdate3"));
        }
        // 物料名称
        Object materialNameText = detail.get("materialname3");
        // Reference fields are stored by primary key; missing references are skipped.
        if (detail.get("material3") != null) {
            entry.set("material" + suffix, ((DynamicObject)detail.get("material3")).getPkValue());
            // An empty material name text falls back to the material's own name.
            if (materialNameText == null || materialNameText.toString().isEmpty()) {
                materialNameText = ((DynamicObject)detail.get("material3")).getString("name");
            }
        }
        entry.set("materialdesc" + suffix, detail.get("materialdesc3"));
        entry.set("materialnametext" + suffix, materialNameText);

        // 行类型
        if (detail.get("linetype3") != null) {
            entry.set("linetype" + suffix, ((DynamicObject)detail.get("linetype3")).getPkValue());
        }
        if (detail.get("unit3") != null) {
            entry.set("unit" + suffix, ((DynamicObject)detail.get("unit3")).getPkValue());
        }
        if (detail.get("invorg3") != null) {
            entry.set("entryrcvorg" + suffix, ((DynamicObject)detail.get("invorg3")).getPkValue());
        }
        if (detail.get("entrypurorg3") != null) {
            entry.set("entrypurorg" + suffix, ((DynamicObject)detail.get("entrypurorg3")).getPkValue());
        }
        if (detail.get("settleorg3") != null) {
            entry.set("entrysettleorg" + suffix, ((DynamicObject)detail.get("settleorg3")).getPkValue());
        }
        if (detail.get("goods3") != null) {
            entry.set("goods" + suffix, ((DynamicObject)detail.get("goods3")).getPkValue());
        }
        // Business type is copied only for suffix "1".
        if (detail.get("businesstype_in3") != null && "1".equals(suffix)) {
            entry.set("businesstype_in" + suffix, ((DynamicObject)detail.get("businesstype_in3")).getPkValue());
        }
        // Null detail amounts become BigDecimal values through CommonUtil.getBigDecimalPro, so the
        // subtraction below needs no null check.
        BigDecimal cfmQty = CommonUtil.getBigDecimalPro(detail.get("cfmqty3"));
        BigDecimal cfmAmt = CommonUtil.getBigDecimalPro(detail.get("cfmamt3"));
        BigDecimal tax = CommonUtil.getBigDecimalPro(detail.get("tax3"));
        // Net amount = confirmed tax-inclusive amount minus tax; 113 with tax 13 gives 100.
        BigDecimal amount = cfmAmt.subtract(tax);
        entry.set("price" + suffix, detail.get("price3"));
        entry.set("taxprice" + suffix, detail.get("taxprice3"));
        // 物料基本数量/计量单位
        DynamicObject material = detail.getDynamicObject("material3");
        // Stays null without a material, and that null is passed to the conversion.
        DynamicObject baseunit = null;
        if (material != null) {
            baseunit = material.getDynamicObject("baseunit");
        }
        // Converts the detail quantity qty3 from its unit to the material's base unit.
        BigDecimal basicQty = CommonUtil.getDesQtyConv(material, detail.getDynamicObject("unit3"),
            detail.getBigDecimal("qty3"), baseunit);
        entry.set("basicqty" + suffix, basicQty);
        entry.set("basicunit" + suffix, baseunit);

        // qty takes the confirmed quantity, while inqty keeps the original detail quantity.
        entry.set("qty" + suffix, cfmQty);
        entry.set("tax" + suffix, tax);
        entry.set("amount" + suffix, amount);
        entry.set("taxamount" + suffix, cfmAmt);
        entry.set("diffqty" + suffix, detail.get("diffqty3"));
        entry.set("diffamt" + suffix, detail.get("diffamt3"));
        entry.set("inqty" + suffix, detail.get("qty3"));
        entry.set("intaxamount" + suffix, detail.get("taxamount3"));
        entry.set("outtaxamount" + suffix, detail.get("outtaxamount3"));
        // 为出库数量赋值
        entry.set("outqty" + suffix, detail.get("outqty3"));
        // Outbound numbers are cut to at most 255 characters before being stored.
        String outbillno = (String)detail.get("outbillno3");
        if (null != outbillno) {
            // Math.min keeps substring inside the string's length when the text is shorter than
            // 255.
            entry.set("outbillno" + suffix, outbillno.substring(0, Math.min(outbillno.length(), 255)));
        }
        entry.set("ispresent" + suffix, detail.get("ispresent3"));
        // 折扣类型
        entry.set("discounttype" + suffix, detail.get("discounttype3"));
        // 折扣率
        entry.set("dctrate" + suffix, detail.get("dctrate3"));
        // 折扣额
        entry.set("dctamount" + suffix, detail.get("dctamount3"));
        // 税率
        entry.set("taxrate" + suffix, detail.get("taxrate3"));
        // 税率Id
        entry.set("taxrateid" + suffix, detail.get("taxrateid3"));
        // 对账明细行状态
        entry.set("entrystatus" + suffix, "A");
        // 若配置EAS集成参数，实际单号赋值
        if (ApiConfigUtil.hasEASConfig() && "1".equals(suffix)) {
            entry.set("actbillno" + suffix, detail.get("actbillno3"));
        }
        // 订单id、订单行id
        entry.set("pobillid" + suffix, detail.get("pobillid3"));
        entry.set("poentryid" + suffix, detail.get("poentryid3"));
        // srcbilltype is stored as text from String.valueOf, and entryentity1's total logic
        // compares it with the deduction bill types.
        String srcBillType = String.valueOf(detail.get("srcbilltype3"));
        entry.set("srcbilltype" + suffix, srcBillType);
        entry.set("srcbillid" + suffix, detail.get("billid3"));
        entry.set("srcentryid" + suffix, detail.get("entryid3"));
        // 备注
        entry.set("note" + suffix, detail.get("remark3"));
        // Checks the entry type's name rather than the suffix; actual-check prices and amounts
        // start equal to the computed ones.
        if ("entryentity1".equals(type.getName())) {
            entry.set("actchecktaxprice", entry.get("taxprice" + suffix));
            entry.set("actchecktaxamount", entry.get("taxamount" + suffix));
            entry.set("actcheckprice", entry.get("price" + suffix));
            entry.set("actcheckamount", amount);
            entry.set("unmatchqty" + suffix, detail.get("unmatchqty3"));
            entry.set("unmatchamt", detail.get("unmatchtaxamount3"));
            entry.set("sourcebill" + suffix, detail.get("sourcebill3"));
        }
        // 使用封装本位币逻辑
        if ("1".equals(suffix)) {
            // Local-currency values are derived on suffix "1" entries through ExchrateUtil.
            ExchrateUtil.setLocalPrice(entry, suffix, "", false);
            // 存储其余字段到对账单中
            if (handCheckPlugins != null && !handCheckPlugins.isEmpty()) {
                // Each plugin writes entry fields and header fields from this detail; header
                // fields are written once per detail, so the last detail's values remain.
                handCheckPlugins.forEach(handCheck -> {
                    handCheck.putCheckEntryFields(entry, detail);
                    handCheck.putCheckHeadFields(headBill, detail);
                });
            }

        }
        return entry;
    }

    /**
     * getMaterialGroups
     *
     * @return
     */
    private String[] getMaterialGroups() {
        // Returns the single field srcentryid.
        return new String[] {"srcentryid"};
    }

    /**
     * getCheckGroups
     * 
     * @return
     */
    private String[] getCheckGroups() {
        // getCheck(false) reuses the cached check, creating a default HandCheckImpl on first use;
        // the cast expects that class.
        return ((HandCheckImpl)getCheck(false)).getCheckGroups();
    }

    private void clearStatus(String entryKey) {
        // Clears grid state; on the summary grid the first row is reselected when any rows exist.
        EntryGrid grid = this.getControl(entryKey);
        grid.clearEntryState();
        // Only the summary grid gets a default selection, so the detail grid is left with none.
        if (CHECKSUM_ENTRY_KEY.equals(entryKey)) {
            IDataModel model = this.getModel();
            int rowCount = model.getEntryRowCount(entryKey);
            // 如果存在行，第一行选中
            if (rowCount > 0) {
                grid.selectRows(0);
            }
        }
    }

    /**
     * 清空全部数据
     */
    private void clearData() {
        // Empties all three grids and zeroes the four panel totals.
        IDataModel model = this.getModel();
        model.deleteEntryData(ORG_ENTRY_KEY);
        model.deleteEntryData(PUR_ENTRY_KEY);
        model.deleteEntryData(CHECKSUM_ENTRY_KEY);
        // 采购数据面板合计
        model.setValue("becheckedbill", 0);
        model.setValue("sumamount", 0.0);
        // 异常数据面板合计
        model.setValue("exceptionbill", 0);
        model.setValue("sumdiffamount", 0.0);
    }

    /**
     * 获取所有明细的group的key
     *
     * @param objectMap DynamicObject
     * @param groupBys 聚合的字段组
     * @return
     */
    private String getGroupKey(DynamicObject objectMap, String[] groupBys) {
        // Joins the values of groupBys with '-' after each one, using a reference's primary key;
        // values 10 (as a reference pk) and "A" give "10-A-", and a null value appears as "null".
        if (null == objectMap) {
            return null;
        }
        // A trailing '-' follows every value, including the last.
        StringBuilder sb = new StringBuilder();
        for (String group : groupBys) {
            // References contribute their primary key; other values contribute their string form.
            if (objectMap.get(group) instanceof DynamicObject) {
                sb.append(((DynamicObject)objectMap.get(group)).getPkValue()).append('-');
            } else {
                sb.append(objectMap.get(group)).append('-');
            }
        }
        return sb.toString();
    }

    /**
     * Org-row toggle state shared between clicks on this form: true after an org row filtered the
     * details.
     */
    private boolean isSelected = false;
    /**
     * Index of the org row that last set the filter; -1 before any org click.
     */
    private int previousSelect = -1;

    /**
     * 行点击--entryentity
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // 右侧分录跟随左侧表头分录变化
        IPageCache pageCache = this.getPageCache();
        // Summary clicks rebuild the detail and org grids from all selected summary rows; org
        // clicks filter or unfilter the detail grid.
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        EntryGrid grid = (EntryGrid)evt.getSource();
        String entryKey = grid.getKey();
        // Summary rows: details of every selected row are reloaded unfiltered and all of them
        // selected.
        if (CHECKSUM_ENTRY_KEY.equals(entryKey)) {
            // Selection is read from the grid state, so it covers every selected summary row.
            List<DynamicObject> selectedRows = getSelectObject(CHECKSUM_ENTRY_KEY);
            // 更新引单明细分录
            model.deleteEntryData(PUR_ENTRY_KEY);
            // The org grid is rebuilt from the new details, grouped by invorg3.
            addDetailData(model, pageCache, selectedRows, PUR_ENTRY_KEY, PUR_ENTRY_SUFFIX, false);
            // 构造左边组织明细
            buildLeftOrgData(PUR_ENTRY_KEY, PUR_ENTRY_SUFFIX, "invorg");
            // All detail rows are selected, so bill creation takes every detail by default.
            setSelect(PUR_ENTRY_KEY, PUR_ENTRY_SUFFIX);
        } else if (ORG_ENTRY_KEY.equals(entryKey)) {
            // 组织点击行
            int[] selectedIndexs = grid.getEntryState().getSelectedRows();
            // For org rows, isSelected and previousSelect belong to this form. A second click on the
            // same org reloads all details without the org filter. A first click filters the details
            // by that org.
            if (isSelected && selectedIndexs[0] == previousSelect) {
                // Reloads the details of the selected summary rows without the org filter and
                // resets the toggle.
                if (selectedIndexs[0] == previousSelect) {
                    // The clicked org row is reselected before the reload.
                    grid.selectRows(selectedIndexs[0]);
                    List<DynamicObject> selectedRows = getSelectObject(CHECKSUM_ENTRY_KEY);
                    // 更新引单明细分录
                    addDetailData(model, pageCache, selectedRows, PUR_ENTRY_KEY, PUR_ENTRY_SUFFIX, false);
                    setSelect(PUR_ENTRY_KEY, PUR_ENTRY_SUFFIX);
                    this.getView().updateView(ORG_ENTRY_KEY);
                    isSelected = false;
                } else {
                    isSelected = false;
                }
            } else {
                // Records the clicked org row, then reloads details keeping only those whose
                // invorg3 matches it.
                isSelected = true;
                // selectedIndexs[0] is the first selected org row.
                previousSelect = selectedIndexs[0];
                List<DynamicObject> selectedRows = getSelectObject(CHECKSUM_ENTRY_KEY);
                // 更新引单明细分录
                addDetailData(model, pageCache, selectedRows, PUR_ENTRY_KEY, PUR_ENTRY_SUFFIX, true);
                setSelect(PUR_ENTRY_KEY, PUR_ENTRY_SUFFIX);
            }
        }
    }

    /**
     * Returns the row entities of every selected row of entryKey, in selection order.
     */
    private List<DynamicObject> getSelectObject(String entryKey) {
        EntryGrid grid = getControl(entryKey);
        IDataModel model = this.getModel();
        // Selection comes from the grid's entry state.
        int[] selectedIndexs = grid.getEntryState().getSelectedRows();
        List<DynamicObject> selectedRows = new ArrayList<>(selectedIndexs.length);
        for (int i = 0; i < selectedIndexs.length; i++) {
            selectedRows.add(model.getEntryRowEntity(entryKey, selectedIndexs[i]));
        }
        return selectedRows;
    }

    /**
     * 将明细信息写入到分录
     * 
     * @param model AbstractFormDataModel
     * @param pageCache IPageCache
     * @param selectedRows 选中的汇总行
     * @param entryKey String
     * @param index String
     * @param isFilter boolean
     */
    public void addDetailData(AbstractFormDataModel model, IPageCache pageCache,
        List<DynamicObject> selectedRows, String entryKey, String index, boolean isFilter) {
        // Rebuilds entryKey from the page-cache details of the given summary rows, optionally
        // keeping only rows whose invorg3 matches the current org row; stops with a tip when the
        // row count exceeds the "maxcheckdata" limit.
        int rowCount = 0;
        LowTimer timer = new LowTimer();
        // 找到需要写入的字段并构造成map
        List<String> propertiesentity =
            DynamicObjectUtil.getEntryentityProperties(model.getEntryEntity(entryKey).getDynamicObjectType());
        // Target columns are the entry's properties except id and seq, which the model assigns.
        Map<String, String> propertiesMap = new HashMap<>();
        for (String property : propertiesentity) {
            // id and seq are skipped so cached values cannot override the model's row id and
            // sequence.
            if ("id".equals(property) || "seq".equals(property)) {
                continue;
            }
            propertiesMap.put(property, property);
        }
        // Values are staged in a table setter and created in one batch below.
        TableValueSetter vs = new TableValueSetter();
        // 针对左边组织单独处理 筛选条件
        DynamicObject currLeftData = model.getEntryCurrentRow(ORG_ENTRY_KEY);
        // Stays null unless filtering is asked for and an org row is current, in which case every
        // detail passes.
        DynamicObject leftOrg = null;
        // 右侧利用左侧组织过滤
        if (isFilter && null != currLeftData) {
            // The filter org is the current org row's "org" reference.
            leftOrg = currLeftData.getDynamicObject("org");
        }
        // Details of all selected groups are concatenated in summary selection order.
        List<Map<String, Object>> alldetail = new ArrayList<>(8);
        for (DynamicObject selectRow : selectedRows) {
            String groupKey = selectRow.getString(GROUPKEY);
            // Cached details of one group, keyed by the summary row's group key.
            List<Map<String, Object>> detailCache = HandCheckUtil.getDetailCache(pageCache, groupKey);
            alldetail.addAll(detailCache);
        }
        // rowCount counts only the details that pass the filter, so it is the number of rows
        // written.
        for (Map<String, Object> detail : alldetail) {
            // 按左侧组织过滤
            if (isFilter && null != leftOrg) {
                // invorg3 holds the org id as a plain value; it is compared as text with the org's
                // primary key.
                Object invOrgObj = detail.get("invorg3");
                // Mismatching org ids skip the detail entirely.
                if (!leftOrg.getPkValue().toString().equals(invOrgObj.toString())) {
                    continue;
                }
            }
            Set<Map.Entry<String, Object>> entrySet = detail.entrySet();
            for (Map.Entry<String, Object> entry : entrySet) {
                // 获取字段key，直接往指定的列设置值
                //3 为采购单数据
                String newKey = entry.getKey().replaceFirst(PUR_ENTRY_SUFFIX, PUR_ENTRY_SUFFIX);
                // 参与对账的字段不为null，才需要往对账列设置值
                if (null == propertiesMap.get(newKey)) {
                    continue;
                }
                // The value is staged under the column key at the current row index.
                vs.set(newKey, entry.getValue(), rowCount);
            }
            // The row index advances once per written detail.
            rowCount++;
        }
        // Checked after staging but before deleting, so an over-limit result keeps the grid's
        // previous rows.
        Integer maxCheckRow = HandCheckUtil.getMaxCheckRow("scp_check", "maxcheckdata");
        // The limit comes from HandCheckUtil's "maxcheckdata" setting for scp_check.
        if (rowCount > maxCheckRow.intValue()) {
            // 对账明细超过{0}行,请缩小过滤范围重新对账
            getView().showTipNotification(MessageFormat.format(ResManager
                .loadKDString("对账明细超过{0}行，请缩小过滤范围重新对账。", "ScpHandCheckPlugin_23", "scm-pur-formplugin"), maxCheckRow));
            return;
        }
        // Resets the timer before the model work.
        timer.reset();
        // 删除采购明细
        model.deleteEntryData(entryKey);
        // Rows are created between beginInit and endInit, so the batch insert runs in the model's
        // init mode.
        model.beginInit();
        model.batchCreateNewEntryRow(entryKey, vs);
        model.endInit();
        // 将数据设置到对应的实体中
        timer.reset();
        // The view is refreshed and the status colours reapplied after the model changes.
        this.getView().updateView(entryKey);
        setStatusColumnFontColor(PUR_ENTRY_KEY, PUR_ENTRY_SUFFIX);
    }

    /**
     * 选中实体分录所有行
     */
    public void setSelect(String entryKey, String index) {
        // Selects every row of entryKey in one call; an empty or null collection leaves the
        // selection unchanged.
        IDataModel model = getModel();
        DynamicObjectCollection col = model.getEntryEntity(entryKey);
        // A null collection returns before the grid is touched.
        if (null == col) {
            return;
        }
        EntryGrid grid = this.getView().getControl(entryKey);
        List<Integer> selectedList = new ArrayList<>(col.size());
        for (int i = 0; i < col.size(); i++) {
            selectedList.add(i);
        }
        // selectRows gets the full index array and 1 as its second argument.
        if (selectedList.size() > 0) {
            int[] selected = CommonUtil.list2Array(selectedList);
            // All rows become selected, starting from the grid state left by the reload.
            grid.selectRows(selected, 1);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The base handler runs first; only a Yes on the "recheck" confirmation reopens the check
        // centre and closes this view.
        super.confirmCallBack(messageBoxClosedEvent);
        // Both the callback id and the Yes result are checked.
        if ("recheck".equals(messageBoxClosedEvent.getCallBackId())
            && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            // The new tab opens before this view closes, so the custom parameters are read while
            // it still exists.
            this.openCheckCenter();
            this.getView().close();
        }
    }

    /**
     * Cached check implementation; getCheck(true) replaces it with one built from extension
     * fields, getCheck(false) reuses it.
     */
    protected Icheck check;

    /**
     * With addExtendPlugin true a new HandCheckImpl is always built from plugin fields; otherwise
     * the cached one is returned, created without arguments if absent.
     */
    protected Icheck getCheck(boolean addExtendPlugin) {
        // true rebuilds from the plugins on every call.
        if (addExtendPlugin) {
            // 增加其他明细实体或者其他明细交易实体字段逻辑
            List<IScpHandCheckSupport> handCheckPlugin = getExtendPlugin();
            Set<String> entryFields = getAllExtendFields(handCheckPlugin);
            // 其他明细实体中需要查询的字段
            Map<String, Set<String>> entryFieldsMap = getExtendFieldsMap(handCheckPlugin);
            // 需要添加的对账组维度字段
            Map<String, Set<String>> extendGroups = getExtendCheckGroupFields(handCheckPlugin);
            // 需要移除的对账组维度字段
            Set<String> removeGroups = removeCheckGroupFields(handCheckPlugin);
            // Replaces any cached instance, so later getCheck(false) calls return this extended
            // one.
            check = new HandCheckImpl(entryFields, entryFieldsMap, extendGroups, removeGroups);
        } else {
            // Lazy creation only when nothing is cached yet.
            if (check == null) {
                check = new HandCheckImpl();
            }
        }
        return check;
    }

    /**
     * 需要添加的对账组维度字段
     */
    protected Map<String, Set<String>> getExtendCheckGroupFields(List<IScpHandCheckSupport> handCheckPlugin) {
        // Merges every plugin's extra group fields per entity; plugin A {"scp_instock": ["f1"]}
        // and plugin B {"scp_instock": ["f2"]} give {"scp_instock": {"f1", "f2"}}, and an entity
        // with an empty list still gets an empty set.
        Map<String, Set<String>> extendFieldsMap = new HashMap<>(10);
        if (handCheckPlugin != null && !handCheckPlugin.isEmpty()) {
            handCheckPlugin.forEach(p -> {
                // A plugin returning null or an empty map adds nothing.
                Map<String, List<String>> tempFieldsMap = p.getExtendCheckGroups();
                if (tempFieldsMap != null && !tempFieldsMap.isEmpty()) {
                    for (Map.Entry<String, List<String>> entry : tempFieldsMap.entrySet()) {
                        String entityName = entry.getKey();
                        List<String> fieldsList = entry.getValue();
                        // An existing set for the entity is extended rather than replaced.
                        Set<String> fieldsSet = extendFieldsMap.get(entityName);
                        if (null == fieldsSet) {
                            fieldsSet = new HashSet<>(16);
                        }
                        // Null or empty lists add no fields but keep the entity key.
                        if (fieldsList != null && !fieldsList.isEmpty()) {
                            fieldsSet.addAll(fieldsList);
                        }

                        // Putting the set back covers newly created sets.
                        extendFieldsMap.put(entityName, fieldsSet);
                    }

                }

            });
        }
        return extendFieldsMap;
    }

    /**
     * 需要移除的对账组维度字段
     */
    protected Set<String> removeCheckGroupFields(List<IScpHandCheckSupport> handCheckPlugin) {
        // Union of the group fields all plugins want removed; duplicates collapse in the set.
        Set<String> extendFields = new HashSet<>(10);
        if (handCheckPlugin != null && !handCheckPlugin.isEmpty()) {
            handCheckPlugin.forEach(p -> {
                // A plugin returning null or an empty list contributes nothing.
                List<String> tempFields = p.removeCheckGroups();
                if (tempFields != null && !tempFields.isEmpty()) {
                    extendFields.addAll(tempFields);
                }
            });
        }
        return extendFields;
    }

    /**
     * 其他明细实体中需要查询的字段
     * 
     * @param handCheckPlugin List<IScpHandCheckSupport>
     * @return 所有明细扩展字段中需要查询的字段
     */
    protected Set<String> getAllExtendFields(List<IScpHandCheckSupport> handCheckPlugin) {
        // Union of every plugin's extra detail fields; null or empty lists are ignored.
        Set<String> extendFields = new HashSet<>(10);
        if (handCheckPlugin != null && !handCheckPlugin.isEmpty()) {
            handCheckPlugin.forEach(p -> {
                // Each plugin's fields are added in plugin order; the set removes repeats.
                List<String> tempFields = p.getExtendFields();
                if (tempFields != null && !tempFields.isEmpty()) {
                    extendFields.addAll(tempFields);
                }
            });
        }
        return extendFields;
    }

    /**
     * 其他明细或者子明细中需要添加查询的字段 map中存放实体name或者number及其字段组的集合
     * 
     * @return Map 其他实体中需要查询的字段信息
     */
    protected Map<String, Set<String>> getExtendFieldsMap(List<IScpHandCheckSupport> handCheckPlugin) {
        // Per-entity union of extra query fields across plugins, merged the same way as
        // getExtendCheckGroupFields.
        Map<String, Set<String>> extendFieldsMap = new HashMap<>(10);
        if (handCheckPlugin != null && !handCheckPlugin.isEmpty()) {
            handCheckPlugin.forEach(p -> {
                // The plugin returns a map from entity name or number to field names.
                Map<String, List<String>> tempFieldsMap = p.getEntityExtendFieldsMap();
                if (tempFieldsMap != null && !tempFieldsMap.isEmpty()) {
                    for (Map.Entry<String, List<String>> entry : tempFieldsMap.entrySet()) {
                        String entityName = entry.getKey();
                        List<String> fieldsList = entry.getValue();
                        // An existing set for the entity is extended rather than replaced.
                        Set<String> fieldsSet = extendFieldsMap.get(entityName);
                        if (null == fieldsSet) {
                            fieldsSet = new HashSet<>(16);
                        }
                        if (fieldsList != null && !fieldsList.isEmpty()) {
                            fieldsSet.addAll(fieldsList);
                        }

                        extendFieldsMap.put(entityName, fieldsSet);
                    }

                }

            });
        }
        return extendFieldsMap;
    }

    /**
     * Creates a plugin proxy on each call, with ScpHandCheckSupportImpl as the default, for
     * extension point SCM_SCP_HANDCHECK_SUPPORT.
     */
    private List<IScpHandCheckSupport> getExtendPlugin() {
        // The default implementation is passed to the proxy along with the interface type.
        IScpHandCheckSupport defaultSupport = new ScpHandCheckSupportImpl();
        // The extension point name ties this proxy to registered implementations of
        // IScpHandCheckSupport.
        PluginProxy<IScpHandCheckSupport> pluginProxy =
            PluginProxy.create(defaultSupport, IScpHandCheckSupport.class, "SCM_SCP_HANDCHECK_SUPPORT", null);
        // Callers iterate the returned list in order and merge the plugins' results.
        return pluginProxy.getPlugins();
    }

    /**
     * 超级连接
     */
    public void hyperLinkClick(HyperLinkClickEvent heperLinkEvent) {
        // Opens the document behind a clicked link; the link value is read from the model's
        // current row.
        IPageCache pageCache = this.getPageCache();
        EntryGrid grid = (EntryGrid)heperLinkEvent.getSource();
        String property = heperLinkEvent.getFieldName();
        // The value comes from the model by field name, so it belongs to the row the model treats
        // as current.
        Object val = grid.getModel().getValue(property);
        String gridKey = grid.getKey();
        // Detail links open orders, inbound bills or outbound bills; summary links handle only
        // deducttaxamount.
        switch (gridKey) {
            case PUR_ENTRY_KEY: // 明细分录单号链接
                // Empty link values do nothing.
                if (val == null) {
                    break;
                }
                // Order number links open scp_order.
                if (property.startsWith("pobillno")) {
                    assembleBill("scp_order", val, true);
                } else if (property.startsWith("billno" + PUR_ENTRY_SUFFIX)) { // 按来源单据类型打开入库/收货单据
                    // The inbound entity key is chosen from the source bill type or by checking
                    // which receipt entity holds the number.
                    String entityKey = "";
                    // The source bill type is mapped from "pur" to "scp" names, e.g. "pur_instock"
                    // becomes "scp_instock".
                    Object srcBillTypeObj = grid.getModel().getValue("srcbilltype" + PUR_ENTRY_SUFFIX);
                    // Receipt types are resolved by lookup: isreturn "0" means scp_receipt and
                    // isreturn "1" means scp_return_receipt.
                    if (null != srcBillTypeObj && !"scp_receipt"
                        .equals(srcBillTypeObj.toString().replace("pur", "scp"))) {
                        entityKey = srcBillTypeObj.toString().replace("pur", "scp");
                    } else if (QueryServiceHelper.exists("scp_receipt",
                        new QFilter[] {new QFilter("billno", "=", val)
                            .and(new QFilter("isreturn", "=", "0"))})) {
                        // A normal receipt with this number and isreturn "0".
                        entityKey = "scp_receipt";
                    } else if (QueryServiceHelper.exists("scp_return_receipt",
                        new QFilter[] {new QFilter("billno", "=", val)
                            .and(new QFilter("isreturn", "=", "1"))})) {
                        // A return receipt with this number and isreturn "1".
                        entityKey = "scp_return_receipt";
                    }
                    // Shows a "bill does not exist" message when nothing matches.
                    assembleBill(entityKey, val, true);
                } else if (property.startsWith("outbillno" + PUR_ENTRY_SUFFIX)) {
                    // 从销售出库单查找，如果销售出库单不存在再从销售退货单找。
                    boolean isFindBill = assembleBill("scp_saloutstock", val, false);
                    // Sales outbound is tried silently first; only the sales return lookup shows
                    // the not-found message.
                    if (!isFindBill) {
                        assembleBill("scp_salreturn", val, true);
                    }
                }
                break;
            case CHECKSUM_ENTRY_KEY: // 汇总分录链接
                // Any other summary field link is ignored.
                if (!"deducttaxamount".equals(property)) {
                    break;
                }
                // 点击抵算金额显示抵算明细
                Set<String> deductBill = PurCheckMappingUtils.getDeductBill();
                // Passed to the deduction form as custom parameters.
                Map<String, Object> customParams = new HashMap<>(8);
                // The group key is read from the clicked summary row, and only its deduction-type
                // details are passed as JSON to the deduction detail form.
                String groupKey = getModel().getEntryRowEntity(CHECKSUM_ENTRY_KEY, heperLinkEvent.getRowIndex())
                    .getString(GROUPKEY);
                // Cached details of the clicked summary row's group.
                List<Map<String, Object>> detailCache = HandCheckUtil.getDetailCache(pageCache, groupKey);
                // Keeps details whose srcbilltype3 is a deduction bill type.
                List<Map<String, Object>> deductDetails =
                    detailCache.stream()
                        .filter(detail -> deductBill
                            .contains(detail.get("srcbilltype3")))
                        .collect(Collectors.toList());
                // The filtered details go as one JSON string under the key "pur_handcheck".
                customParams.put("pur_handcheck",
                    JSON.toJSONString(deductDetails));
                // The deduction detail form opens modally, with no close callback.
                getView()
                    .showForm(BillFormUtil.assembleShowDynamicFormParam("pur_invoice_deductdetail",
                        customParams, null, ShowType.Modal));
                break;
            default:
                break;
        }
    }

    /**
     * Opens documents of billKey whose billno is in the comma-split list billNo: one match opens
     * that bill for viewing, several open a filtered list, none returns false and shows a message
     * only when isShowMsg is true.
     */
    private boolean assembleBill(String billKey, Object billNo, boolean isShowMsg) {
        boolean isFindBill = true;
        Map<String, Map<String, Object>> params = new HashMap<>(1);
        Map<String, Object> billNoMap = new HashMap<>(1);
        Object[] billNoObjs = null;
        // A null bill number leaves the filter map empty.
        if (null != billNo) {
            // "A,B" becomes the list A and B for an "in" filter.
            billNoObjs = CommonUtil.str2objs(billNo.toString(), ",");
            billNoMap.put("in", billNoObjs);
            params.put("billno", billNoMap);
        }

        // Only id and billno are queried; they are enough to pick between bill view and list view.
        DynamicObjectCollection cols = ORMUtil.queryDynamicObjectCollection(billKey, "id,billno", params);
        // No match returns false so the caller can try another entity.
        if (null == cols || cols.size() == 0) {
            if (isShowMsg) {
                getView().showMessage(
                    MessageFormat.format(
                        ResManager.loadKDString("单据{0}不存在。", "ScpHandCheckPlugin_8", "scm-scp-formplugin"), billNo));
            }
            isFindBill = false;
            return isFindBill;
        }
        List<Long> idList = DynamicObjectUtil.col2ListId(cols, "id");
        // Exactly one id opens that bill in a new tab in view mode.
        if (idList.size() == 1) {
            BillShowParameter showParam = BillFormUtil.assembleShowBillFormParam(billKey,
                ShowType.MainNewTabPage, OperationStatus.VIEW, idList.get(0).longValue(), null, null);
            this.getView().showForm(showParam);
        } else {
            // Several matches open the list, passing the original billno text as a custom
            // parameter.
            Map<String, Object> customeParam = new HashMap<>(1);
            customeParam.put("billno", billNo);
            ListShowParameter listParam =
                BillFormUtil.assembleShowListFormParam(billKey, customeParam, null);
            this.getView().showForm(listParam);
        }
        return isFindBill;
    }

    /**
     * isMatch 判断是否有关联数据 <br>
     * true为有关联关系
     * 
     * @return
     */
    private boolean isMatch() {
        // Match mode holds whenever the "unMatch" custom parameter is absent, whatever its value
        // would be.
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        // Any value present, even "false", switches to unmatched mode.
        Object unMatch = params.get("unMatch");
        return null == unMatch;
    }

    /**
     * 构造最终不存在关联匹配数据
     * 
     * @param purDetailList
     * @param suffix
     */
    protected void buildUnMatchData(List<DynamicObject> purDetailList, String suffix) {
        // Unmatched path: details are grouped by the check group fields and cached per group key
        // without relation data.
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        IPageCache pageCache = this.getPageCache();
        // Uses the same group fields as buildMatchData, so group keys are formed the same way in
        // both modes.
        String[] groupKeys = getCheckGroups();
        HandCheckUtil.buildUnMatchData(model, pageCache, purDetailList, PUR_ENTRY_KEY, groupKeys,
            suffix);
    }

    /**
     * 构造不存在差异状态
     *
     * @param entryKey
     */
    protected void setUndiffStatus(String entryKey) {
        // Marks every summary row with status "1", the code isValideRow accepts as no difference
        // and colouring shows green.
        int rowCount = getModel().getEntryRowCount(entryKey);
        for (int i = 0; i < rowCount; i++) {
            // Writes the plain "checkstatus" field on the summary grid, row by row.
            getModel().setValue("checkstatus", "1", i);
        }
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        // The base data creation runs before the context variable is set on the model.
        super.createNewData(e);
        // Sets the MODEL_BOSENTRYSERVERFILTERSORT context variable to true right after the base
        // class creates the data.
        getModel().putContextVariable("MODEL_BOSENTRYSERVERFILTERSORT", true);
    }
}
