/*
 * Drives the supplier-side order edit form: it sets toolbar and field states from the confirmation
 * status, switches between a normal mode and an execution-progress editing mode, and gates or
 * extends form operations. Push operations go through a shipping check that may cancel the push,
 * auto-accept the order, or open a confirmation dialog whose close callback opens the existing
 * sales-out bills. Three page-cache keys carry state between events: "focus" (set by property
 * changes, cleared after progress operations), "uploadfile" (first-bind marker) and
 * "salOutStockBillIds" (written in beforeDoOperation, read in closedCallBack). Attachment uploads
 * and removals on the supplier panel are saved or deleted locally and synced to external systems
 * according to the integration configuration.
 */
package kd.scm.scp.formplugin;

import com.alibaba.fastjson.JSON;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.ScMultiDataHandleServiceHelper;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.AutoPushSalOutUtil;
import kd.scm.common.util.LineTypeUtil;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.scp.business.ScpBillFormHelper;
import kd.scm.scp.business.ScpModuleConsumeHelper;
import kd.scm.scp.business.ScpOrderBillHelper;
import kd.scm.scp.common.enums.BillStatus;
import kd.scm.scp.common.util.ScpSupInitiateChangeUtil;
import kd.scm.scp.formplugin.formhelper.ScpOrderFormHelper;
import kd.scm.scp.formplugin.formhelper.ScpSaloutStockFormHelper;

/**
 * 订单
 */
public class ScpOrderEdit extends ScpCoreBillEditPlugin implements UploadListener {
    /**
     * Written to only when the JSON reply of the multi-system service cannot be parsed.
     */
    private static Log log = LogFactory.getLog(ScpOrderEdit.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        AttachmentPanel filePanel = getControl("supattachmentpanel");
        filePanel.addUploadListener(this);
    }

    /**
     * Runs after data is bound, including after a refresh, so every mode decision below is
     * re-evaluated from the custom params and page cache each time.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Resets the model's changed flag after binding, so the form starts out as unmodified.
        getModel().setDataChanged(false);
        String status = (String) getModel().getValue("cfmstatus");
        // A null cfmstatus leaves the confirm, reject and unconfirm buttons as they are (see
        // setBarStatus).
        setBarStatus(status);
        BasedataEdit materialEdit = this.getControl("material");
        DynamicObject businesstype = (DynamicObject) this.getModel().getDataEntity().get("businesstype");
        // 业务类型为货物类型，单据头中“物料”字段可以不填
        if (MalNewOrderUtils.checkIsGoodsBizType(businesstype)) {
            materialEdit.setMustInput(false);
        } else {
            materialEdit.setMustInput(true);
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // Only the presence of the execprogress custom param matters, not its value;
        // afterDoOperation removes it to drop back to normal mode.
        if (null != customParams.get("execprogress")) {
            // 从订单执行情况表进入本界面，隐藏其他按钮，并设置执行进度相关单据体字段为可编辑
            doExecEnableBtn(false);
            this.setEntryFieldsStatus(true, "#FFFACD");
        } else {
            // 正常情况下隐藏执行进度相关按钮及单据体字段设置为只读
            this.getView().setVisible(false, new String[]{"bar_execsche", "bar_cancelexec"});
            this.setEntryFieldsStatus(false, "#ffffff");
            setPushVisiable();
        }
        // 未确认时才能修改承诺日期
        if ("A".equals(this.getModel().getDataEntity().getString("cfmstatus"))) {
            this.getView().setEnable(Boolean.TRUE, -1, new String[]{"promiseday"});
        }
        // The cache marker makes the collapse a one-time effect. On the first bind with an
        // uploadfile param the cache is empty, so the marker is stored and the info panels
        // collapse. Any later bind finds the marker and expands them again.
        String uploadfile = this.getPageCache().get("uploadfile");
        if (customParams.get("uploadfile") != null && StringUtils.isEmpty(uploadfile)) {
            this.getPageCache().put("uploadfile", "uploadfile");
            setContainerCollapse(true);
        } else {
            setContainerCollapse(false);
        }
        Object curr = this.getModel().getValue("curr");
        // With no currency, the tax-rate and discount-rate columns keep their current scale.
        if (curr != null) {
            setDiscountRateScale(curr, "materialentry", "taxrate");
            setDiscountRateScale(curr, "materialentry", "dctrate");
        }
    }

    /**
     * Push button visibility depends on line types and only applies under the CQ configuration.
     * Rows [acceptance, ordinary] show both bar_push and bar_acceptapply. All-acceptance rows hide
     * bar_push. An empty entry hides both. Without that configuration only bar_acceptapply is
     * hidden, and bar_push is left as it is.
     */
    private void setPushVisiable() {
        DynamicObjectCollection materialentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("materialentry");
        if (ApiConfigUtil.hasCQScmConfig()) {
            boolean isnotacceptance = Boolean.FALSE;
            Optional<DynamicObject> notacceptanceFindAny = materialentry.stream().filter(dy -> !LineTypeUtil.isLineTypeacceptance(dy)).findAny();
            if (notacceptanceFindAny.isPresent()) {
                isnotacceptance = Boolean.TRUE;
            }
            this.getView().setVisible(isnotacceptance, new String[]{"bar_push"});
            boolean isacceptance = Boolean.FALSE;
            Optional<DynamicObject> acceptanceFindAny = materialentry.stream().filter(dy -> LineTypeUtil.isLineTypeacceptance(dy)).findAny();
            if (acceptanceFindAny.isPresent()) {
                isacceptance = Boolean.TRUE;
            }
            this.getView().setVisible(isacceptance, new String[]{ "bar_acceptapply" });// 验收申请
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{ "bar_acceptapply" });// 验收申请
        }
    }

    /**
     * true gives the upload layout: the support page is hidden, the sign page is enabled, six info
     * panels collapse and the attachment fieldset opens. false reverses each of these.
     */
    private void setContainerCollapse(boolean flag) {
        this.getView().setVisible(!flag, new String[]{"support_page"});
        this.getView().setEnable(flag, new String[]{"sign_page"});

        Container pl_status = this.getView().getControl("pl_status");
        Container pl_baseinfo = this.getView().getControl("pl_baseinfo");
        Container pl_rejectinfo = this.getView().getControl("pl_rejectinfo");
        Container pl_orderinfo = this.getView().getControl("pl_orderinfo");
        Container pl_salinfo = this.getView().getControl("pl_salinfo");
        Container pl_loginfo = this.getView().getControl("pl_loginfo");
        Container fs_attachment = this.getView().getControl("fs_attachment");
        pl_status.setCollapse(flag);
        pl_baseinfo.setCollapse(flag);
        pl_rejectinfo.setCollapse(flag);
        pl_orderinfo.setCollapse(flag);
        pl_salinfo.setCollapse(flag);
        pl_loginfo.setCollapse(flag);
        fs_attachment.setCollapse(!flag);
    }

    /**
     * 根据状态设置单据体字段可编辑及颜色
     */
    private void setEntryFieldsStatus(boolean status, String color){
        // The grid control and the entry collection are indexed alike, so row i of the data is row
        // i of the grid.
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection entryCOl = dataEntity.getDynamicObjectCollection("materialentry");
        AbstractGrid grid = this.getView().getControl("materialentry");
        // Starts at Integer.MAX_VALUE so the first qualifying row lowers it; if no row qualifies
        // it stays MAX_VALUE and no cell is focused.
        int index = Integer.MAX_VALUE;
        for (int i = 0; i < entryCOl.size(); i++) {
            DynamicObject row = entryCOl.get(i);
            String rowlogstatus = row.getString("rowlogstatus");
            String entryStatus = row.getString("entrystatus");
            // A row is editable only when entrystatus is A and rowlogstatus is empty, A or B.
            // Example: (A, B) qualifies, while (A, C) or (B, A) is always locked, whatever status
            // is.
            if("A".equals(entryStatus) && ("".equals(rowlogstatus) || "A".equals(rowlogstatus) ||
                    "B".equals(rowlogstatus))){
                // 满足条件的分录才设置可编辑及颜色
                this.getView().setEnable(status, i, new String[]{"executeschedule", "scheduledetail", "executesdate"});
                // Rows are visited in ascending order, so index ends up at the first qualifying
                // row.
                if(index >= i){
                    index = i;
                }
                // Colour is applied only when enabling; with status false the color argument goes
                // unused.
                if(status){
                    // A fresh list per row means each setCellStyle call sends the three cells of
                    // that row only.
                    List<CellStyle> csList = new ArrayList<>(1024);
                    this.setEntryFieldColor(csList, "executeschedule", i, color);
                    this.setEntryFieldColor(csList, "scheduledetail", i, color);
                    this.setEntryFieldColor(csList, "executesdate", i, color);
                    grid.setCellStyle(csList);
                }
            }else {
                this.getView().setEnable(false, i, new String[]{"executeschedule", "scheduledetail", "executesdate"});
            }
        }
        // 聚焦到第一个可编辑的行
        IPageCache pageCache = this.getPageCache();
        // Focus moves only when enabling, a qualifying row exists and no "focus" marker is cached.
        // propertyChanged sets the marker so edits don't pull focus back to the first row;
        // afterDoOperation clears it after execsche or cancelexec.
        if(index != Integer.MAX_VALUE && status && null == pageCache.get("focus")){
           grid.focusCell(index, "executeschedule" );
        }
    }

    /**
     * 设置单元格颜色
     */
    private void setEntryFieldColor(List<CellStyle> csList, String field, int i, String color){
        CellStyle cs = new CellStyle();
        cs.setBackColor(color);
        cs.setFieldKey(field);
        cs.setRow(i);
        csList.add(cs);
    }

    /**
     * 监听属性变化 当执行进度相关字段发生变化时将单据体字段重置为可编辑状态
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Editing any of the three progress fields re-applies progress-editing mode. The "focus"
        // marker is cached first, so the call to setEntryFieldsStatus skips focusCell.
        String property = e.getProperty().getName();
        if("executeschedule".equals(property)
                || "scheduledetail".equals(property)
                || "executesdate".equals(property)){
            IPageCache cache = this.getPageCache();
            cache.put("focus", "false");
            doExecEnableBtn(false);
            this.setEntryFieldsStatus(true, "#FFFACD");
        }
    }

    /**
     * 执行进度按钮可用性设置
     */
    private void doExecEnableBtn(boolean status){
        // Reads the runtime form metadata by the entity name to list every toolbar item, not only
        // those known by key here.
        MainEntityType mainType = this.getModel().getDataEntityType();
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(mainType.getName(), MetaCategory.Form), MetaCategory.Form);
        // With status false, every bar item except the two progress buttons is hidden and those
        // two are then shown. With true it is the other way round.
        for (ControlAp<?> control : formMeta.getItems())
            if ((control instanceof BarItemAp)) {
                String key = control.getKey();
                if(key.equals("bar_execsche") || key.equals("bar_cancelexec")){
                    continue;
                }
                this.getView().setVisible(status, new String[]{key});
            }
        this.getView().setVisible(!status, new String[]{"bar_execsche", "bar_cancelexec"});
    }

    /**
     * Returns logstatus in lower case, or an empty string when it is null.
     */
    @Override
    protected String getStatusTabVal() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String logStatus = dataEntity.getString("logstatus");
        return logStatus == null ? "" : logStatus.toLowerCase();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();
        // A closed order (billstatus D) cancels confirm, unconfirm, push and push2 with a message
        // that names the bill number.
        if ((operateKey.equals("confirm") || operateKey.equals("unconfirm") || operateKey.equals("push") || operateKey.equals("push2")) && this.getModel().getValue("billstatus").equals("D")) {
            this.getView().showMessage(ResManager.loadKDString("已关闭的订单无法进行此操作。", "ScpOrderEdit_0", "scm-scp-formplugin", new Object[0]), ResManager.loadKDString(MessageFormat.format("订单“{0}”已关闭。", getModel().getValue("billno")), "ScpOrderEdit_1", "scm-scp-formplugin", new Object[0]), MessageTypes.Default);
            e.setCancel(true);
        }
        // agreeorder replaces the form's own operation: it is cancelled and run through
        // OperationServiceHelper on the full data entity. On success the bar goes to the confirmed
        // state B and the view refreshes. On failure each error or validation message is shown as
        // a separate tip.
        if (operateKey.equals("agreeorder")) {
            e.setCancel(true);
            OperationResult operationResult = OperationServiceHelper.executeOperate("agreeorder", "scp_order", new DynamicObject[]{this.getModel().getDataEntity(true)}, OperateOption.create());
            if (operationResult.isSuccess()) {
                this.setBarStatus("B");
                this.getView().updateView();
            } else {
                for (IOperateInfo errorInfo : operationResult.getAllErrorOrValidateInfo()) {
                    this.getView().showTipNotification(errorInfo.getMessage());
                }
            }
        }
        if (operateKey.equals("batchpush")) {
            // Starts the automatic push to sales-out without cancelling the batchpush operation
            // itself.
            AutoPushSalOutUtil.autoPushToSalOut();// 自动发货
        } else if ("push".equals(operateKey) || "push2".equals(operateKey)) {//验证订单是否可以发货
            boolean isCancel = false;
            // Keyed by order id, with the entry ids to check. It uses the grid selection, or every
            // entry row when nothing is selected.
            Map<Long, Collection<Long>> checkMap = new LinkedHashMap<>();
            EntryGrid entryGrid = this.getControl("materialentry");
            int[] rowIndexs = entryGrid.getSelectRows();
            Set<Long> selectRows = new HashSet<>(156);//行分录id
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            if (rowIndexs.length > 0) {
                for (int rowIndex : rowIndexs) {
                    DynamicObject entryRow = this.getView().getModel().getEntryRowEntity("materialentry", rowIndex);
                    selectRows.add(entryRow.getLong("id"));
                }
            } else {
                for (DynamicObject row : dataEntity.getDynamicObjectCollection("materialentry")) {
                    selectRows.add(row.getLong("id"));
                }
            }
            checkMap.put(getModel().getDataEntity().getLong("id"), selectRows);
            // The result map is read as: "data" = existing sales-out bill ids, "message" = text to
            // show, "succed" = whether verification passed.
            Map<String, Object> result = ScpOrderBillHelper.verifyOrderRowCanStock(checkMap);
            Set<Long> salOutStockBillIds = (Set<Long>) result.get("data");
            Object message = result.get("message");
            IFormView mainView = this.getView().getMainView();
            // When sales-out bills already exist, the push is cancelled and their ids are cached
            // as a comma-joined string, e.g. "101,102". The confirmation page is then shown;
            // closedCallBack turns those ids back into a form to open.
            if (salOutStockBillIds != null && !salOutStockBillIds.isEmpty()) {//已有发货单时弹出确认界面
                e.setCancel(true);
                isCancel = true;
                this.getPageCache().put("salOutStockBillIds", StringUtils.join(salOutStockBillIds.toArray(new Long[salOutStockBillIds.size()]), ","));
                showConfirmPage(message.toString());
            } else if (!(Boolean) result.get("succed")) {
                if (mainView != null && message != null) {
                    mainView.showTipNotification(message.toString(), 12000);
                    this.getView().sendFormAction(mainView);
                }
                e.setCancel(true);
                isCancel = true;
            } else {
                //校验通过，自动接单
                if (mainView != null && message != null) {
                    mainView.showTipNotification(message.toString(), 12000);
                    this.getView().sendFormAction(mainView);
                }
                // When verification passes, the order is accepted by primary key before the push
                // itself runs.
                OperationServiceHelper.executeOperate("agreeorder", "scp_order", new Object[]{getModel().getDataEntity().getPkValue()});
            }
            //校验订单是否已全部发货或收货
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("materialentry");
            List<Long> orderEntryIds = entryEntity.stream().map(row -> row.getLong("id")).collect(Collectors.toList());
            if (!isCancel) {
                if (ScpOrderBillHelper.check(e, orderEntryIds)) {
                    this.getView().showTipNotification(ResManager.loadKDString("订单已全部发货或者收货，不能再发货。", "ScpOrderEdit_5", "scm-scp-formplugin", new Object[0]));
                    e.setCancel(true);
                }
            }
        } else if ("uploadfile".equals(operateKey)) {
            // Collapses the info panels so the attachment area is in view for uploading.
            setContainerCollapse(true);
        }
        //验收下游追溯
        if ("acceptapplytrackdown".equals(operateKey) || "saltrackdown".equals(operateKey)){
            // Both track-down operations open downstream bills for this one order through
            // ScpOrderFormHelper.
            trackDown(operateKey);
        }
        if("acceptapplypush".equals(operateKey)){
            // Confirms the order by primary key before the acceptance-apply push goes ahead.
            OperationServiceHelper.executeOperate("confirm", "scp_order", new Object[]{getModel().getDataEntity().getPkValue()});
        }
        if("initiatechange".equals(operateKey)){
            // A non-blank message means the permission check failed. The operation is then
            // cancelled, so afterDoOperation never reaches initiateChangeOp.
            String validMessage = ScpSupInitiateChangeUtil.permissionValid();
            if (StringUtils.isNotBlank(validMessage)) {
                this.getView().showErrorNotification(validMessage);
                e.setCancel(true);
            }
        }
    }

    /**
     * 下游追溯
     */
    private void trackDown(String operateKey){
        // Wraps the current order's primary key in a one-element list for the helper.
        DynamicObject dataEntity = getModel().getDataEntity(true);
        List<Long> pksList = new ArrayList<>(8);
        pksList.add((Long)dataEntity.getPkValue());
        ScpOrderFormHelper.trackDown(this.getView(), operateKey, pksList);
    }

    /**
     * 发货确认界面
     */
    private void showConfirmPage(String message) {
        // The action id "orderPushEdit" ties the dialog to closedCallBack, and the message is the
        // verification text from beforeDoOperation.
        Map<String, Object> customMap = new HashMap<>(16);
        customMap.put("param", "orderPush");
        customMap.put("message", message);
        this.getView().showForm(ScpBillFormHelper.assembleDraftBillConfirm(customMap, new CloseCallBack(this, "orderPushEdit")));
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent callBackEvent) {
        super.closedCallBack(callBackEvent);
        final String actionId = callBackEvent.getActionId();
        final Object enter = callBackEvent.getReturnData();

        // Acts only when the dialog returns "enter" for the orderPushEdit action. It relies on
        // beforeDoOperation having cached the ids first: "101,102" is split and parsed to [101,
        // 102], and the sales-out stock form opens for them.
        if (enter != null && "enter".equals(enter.toString()) && "orderPushEdit".equals(actionId)) {
            String salOutBillIds = this.getPageCache().get("salOutStockBillIds");
            final List<String> billIdList = Arrays.asList(salOutBillIds.split(","));
            List<Long> salOutStockBillIds = new ArrayList<>(billIdList.size());
            billIdList.forEach(t -> salOutStockBillIds.add(Long.parseLong(t)));
            this.getView().showForm(ScpSaloutStockFormHelper.getShowParam(salOutStockBillIds));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        // A missing or failed result returns at once, so no bar state, mode reset or refresh
        // happens for a failed operation.
        if( null == afterDoOperationEventArgs.getOperationResult() || !afterDoOperationEventArgs.getOperationResult().isSuccess()){
            return;
        }
        // Maps operations to bar states in the same way as setBarStatus: confirm and agreeorder
        // give B, reject gives C, unconfirm gives A.
        switch (operateKey) {
            case "confirm":
                setBarStatus("B");
                break;
            case "agreeorder":
                setBarStatus("B");
                break;
            case "reject":
                setBarStatus("C");
                break;
            case "unconfirm":
                setBarStatus("A");
                break;
            case "execsche":
            case "cancelexec":
                // 订单取消执行进度或执行进度修改后重新加载界面,并重置执行进度表、订单执行情况表的只读控制
                IPageCache pageCache = this.getPageCache();
                pageCache.remove("focus");
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                formShowParameter.getCustomParams().remove("execprogress");
                doExecEnableBtn(true);
                this.setEntryFieldsStatus(false, "#ffffff");
                break;
            case "execprogress":
                // 从订单执行情况表进入本界面,隐藏其他按钮，并设置执行进度相关单据体字段为可编辑
                doExecEnableBtn(false);
                this.setEntryFieldsStatus(true, "#FFFACD");
                break;
            case "initiatechange":
                ScpSupInitiateChangeUtil.initiateChangeOp(this.getModel().getDataEntity(true), this.getView());
                break;
            case "push2moduleconsumegeneral":
                // Built-in rule id, replaced when the consumemomentbotp setting is non-empty; that
                // setting must parse as a long or Long.parseLong throws.
                Long ruleId = 2000716804980439040L;
                String consumemomentbotp = ScpModuleConsumeHelper.getConsumeMomentBotp("consumemomentbotp");//通用模具（自制模具）
                if(StringUtils.isNotEmpty(consumemomentbotp)){
                    ruleId = Long.parseLong(consumemomentbotp);
                }
                push2ModuleConSume(dataEntity,ruleId);
                break;
            case "push2moduleconsumeshort":
                // Same fallback as above, using the shortconsumemomentbotp setting.
                Long shortRuleId = 2000890605101873152L;
                String shortconsumemomentbotp = ScpModuleConsumeHelper.getConsumeMomentBotp("shortconsumemomentbotp");//短期使用模具
                if(StringUtils.isNotEmpty(shortconsumemomentbotp)){
                    shortRuleId = Long.parseLong(shortconsumemomentbotp);
                }
                push2ModuleConSume(dataEntity,shortRuleId);
                break;
        }
        //更新订单界面的执行进度字段
        if ("cancelexec".equals(operateKey) || "execsche".equals(operateKey)) {
            this.getView().invokeOperation("refresh");
        }

    }

    /***
     * 下推：模具消耗汇报
     */
    private void push2ModuleConSume( DynamicObject dataEntity, Long ruleId){
        // pushOrderData is filled by ScpModuleConsumeHelper from the selected rows (all rows when
        // none are selected). When it stays empty, a message is shown and nothing is pushed.
        Map<String, Object> toStockParamMap = new HashMap<>(8);// 转库参数map
        Map<Long, Collection<Long>> pushOrderData = new HashMap<>(8);// 组装下推订单参数
        Map<String, String> paramMap = new HashMap<>(8);//下推参数
        Set<Long> selectEntryIds = getSelectRows(dataEntity);
        ScpModuleConsumeHelper.buildParamByOrder(new DynamicObject[]{dataEntity}, selectEntryIds, pushOrderData);
        if(CollectionUtils.isEmpty(pushOrderData)){
            getView().showMessage(ResManager.loadKDString("无可组件消耗汇报/组件消耗退回的组件信息。", "ScpOrderEdit_4", "scm-scp-formplugin", new Object[0]));
            return;
        }
        toStockParamMap.put("sourceEntity", "scp_order");
        toStockParamMap.put("targetEntity", "scp_moduleconsume");
        toStockParamMap.put("paramMap", paramMap);
        // The rule id is passed as botpNumber, and the new bills are created in the saved status.
        toStockParamMap.put("botpNumber", ruleId);
        toStockParamMap.put("billStatus", BillStatus.SAVE.getVal());
        toStockParamMap.put("pushOrderData", pushOrderData);

        // The business service is looked up by name; only a Map reply whose "data" is a Set of new
        // bill ids leads to a form being opened.
        Object invokeBizService = DispatchServiceHelper.invokeBizService("scm", "scp", "IScpSalOutAuditAutoModuleConsumeService", "autoCreateModuleConsumeService", new Object[]{toStockParamMap});
        if(invokeBizService instanceof Map){
            Map<String,Object> resultMap = (Map<String,Object>)invokeBizService;
            if(resultMap != null ){
                Object successPkIds = resultMap.get("data");
                if(successPkIds instanceof Set){
                    Set<Long> pkIds = (Set<Long>)successPkIds;
                    // One id opens that bill for editing in a new main tab. Several ids open a
                    // list filtered to them. An empty set opens nothing.
                    if(!pkIds.isEmpty() && pkIds.size() == 1){
                        //打开详情页
                        BillShowParameter billShowParameter = new BillShowParameter();
                        billShowParameter.setFormId("scp_moduleconsume");
                        billShowParameter.setBillStatus(BillOperationStatus.EDIT);
                        billShowParameter.setPkId(pkIds.iterator().next());
                        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        this.getView().showForm(billShowParameter);
                    }else if(!pkIds.isEmpty() && pkIds.size() > 1){
                        //打开列表
                        ListShowParameter listShowParameter = new ListShowParameter();
                        listShowParameter.setBillFormId("scp_moduleconsume");
                        listShowParameter.setFormId("bos_list");
                        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id","in",pkIds));
                        this.getView().showForm(listShowParameter);
                    }
                }
            }
        }

    }


    /**
     * Turns grid selection indices into entry ids through the model. A null or empty selection
     * yields every row's id, and the set drops duplicates.
     */
    private Set<Long> getSelectRows(DynamicObject dataEntity){
        EntryGrid entryGrid = this.getControl("materialentry");
        int[] rowIndexs = entryGrid.getSelectRows();
        Set<Long> selectRows = new HashSet<>(156);//行分录id

        DynamicObjectCollection entryRows = dataEntity.getDynamicObjectCollection("materialentry");

        if (rowIndexs != null && rowIndexs.length > 0) {
            for (int rowIndex : rowIndexs) {
                DynamicObject entryRow = this.getView().getModel().getEntryRowEntity("materialentry", rowIndex);
                selectRows.add(entryRow.getLong("id"));
            }
        } else {
            for (DynamicObject entryRow : entryRows) {
                selectRows.add(entryRow.getLong("id"));
            }
        }
        return selectRows;
    }



    /**
     * 设置按钮状态
     */
    private void setBarStatus(String status) {
        // A: confirm and reject enabled, unconfirm disabled. B: only unconfirm enabled. C: all
        // three disabled. Null or any other value leaves the buttons untouched.
        if (null == status) {
            return;
        }
        switch (status) {
            case "A":
                this.getView().setEnable(Boolean.TRUE, new String[]{"bar_confirm"});
                this.getView().setEnable(Boolean.TRUE, new String[]{"bar_reject"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"bar_unconfirm"});
                break;
            case "B":
                this.getView().setEnable(Boolean.FALSE, new String[]{"bar_confirm"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"bar_reject"});
                this.getView().setEnable(Boolean.TRUE, new String[]{"bar_unconfirm"});
                break;
            case "C":
                this.getView().setEnable(Boolean.FALSE, new String[]{"bar_confirm"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"bar_reject"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"bar_unconfirm"});
                break;
            default:
                break;
        }
    }

    /**
     * 附件上传：保存附件，并按集成配置与ERP同步附件
     */
    public void afterUpload(UploadEvent evt) {
        // Each URL object is a map describing one uploaded file. They are saved as temporary
        // attachments of the supplier panel under bill type pur_order and this order's key.
        List<Map<String, Object>> attachList = new ArrayList<>(1024);
        Map<String, Object> attachMap = new HashMap<>(8);
        Object[] urls = evt.getUrls();

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        for (Object url : urls) {
            @SuppressWarnings("unchecked")
            Map<String, Object> attachDynMap = (Map<String, Object>) url;
            attachList.add(attachDynMap);
        }
        attachMap.put("supattachmentpanel", attachList);
        AttachmentServiceHelper.saveTempAttachments("pur_order", dataEntity.getPkValue(), "scp",
                attachMap);
        if (ApiConfigUtil.hasCQScmConfig()) {
            // Under the CQ configuration the upload is reported remotely with type A. A null
            // reply, or a "success" whose text is not "true" (null becomes "null"), counts as
            // failure: the files just saved are deleted locally and the remote message, if any, is
            // shown.
            Map<String, Object> resultMap = executeManualSceneHander(attachList, dataEntity, "A");
            if (resultMap == null || !Boolean.parseBoolean(String.valueOf(resultMap.get("success")))) {
                this.deleteAttach(urls, dataEntity);
                StringBuilder strBuilder = new StringBuilder();
                strBuilder.append(ResManager.loadKDString("附件上传失败:", "ScpOrderEdit_2", "scm-scp-formplugin",
                        new Object[0]));
                strBuilder.append(resultMap != null ? resultMap.get("message") : "");
                this.getView().showErrorNotification(strBuilder.toString());
            }
        }
        // Under the EAS or XK configuration, attachsync runs for the order with isStrict set to
        // "false".
        if (ApiConfigUtil.hasEASScmConfig() || ApiConfigUtil.hasXKScmConfig()) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("isStrict","false");
            OperationServiceHelper.executeOperate("attachsync", "pur_order",
                new Object[]{dataEntity.getPkValue()}, option);
        }
        IPageCache pageCache = this.getPageCache();
        // The temporary-attachment cache entry is keyed by this page id.
        pageCache.remove("TampAttCache" + this.getView().getPageId());
    }

    /**
     * 先转换数据，构建多系统协同服务接口参数
     */
    public static List<DynamicObject> buildDynamicObjectData(DynamicObject[] dynamicObjects) {
        // Flattens the entry rows of all given bills, in array order and then entry order, into
        // one row list.
        List<DynamicObject> dynamicObjectList = new ArrayList<>(1024);
        Collection<DynamicObject> allRows = new ArrayList<>(1024);
        for (DynamicObject bill : dynamicObjects) {
            allRows.addAll(bill.getDynamicObjectCollection("materialentry"));
        }
        Iterator<DynamicObject> allRowsIterator = allRows.iterator();
        // Six columns: bill id, bill number, entry id, data-channel id, PO entry id and
        // business-type number.
        RowMeta rowMeta = new RowMeta(
            new Field[]{new Field("id", DataType.LongType), new Field("billno", DataType.StringType),
                new Field("entryid", DataType.LongType), new Field("jointdatachannelid", DataType.StringType),
                new Field("poentryid", DataType.StringType),
                new Field("businesstype", DataType.StringType)});
        // The iterator is lazy; rows are built only when toPlainDynamicObjectCollection pulls them
        // from the DataSet.
        DataSet dataSet = Algo.create("buildDynamicObjectData").createDataSet(new Iterator<Object[]>() {
            @Override
            public boolean hasNext() {
                return allRowsIterator.hasNext();
            }

            @Override
            public Object[] next() {
                DynamicObject row = allRowsIterator.next();
                // Each entry row's parent is cast to the bill, which supplies the id, number and
                // business type.
                DynamicObject bill = (DynamicObject) row.getParent();
                Long id = bill.getLong("id");
                String billNo = bill.getString("billno");
                Long entryid = row.getLong("id");
                String jointdatachannelid = row.getString("jointdatachannelid");
                String poentryid = row.getString("poentryid");
                DynamicObject businesstype = bill.getDynamicObject("businesstype");
                // The business-type number stays empty when the bill has no business type.
                String businesstypeNumber = "";
                if (businesstype != null) {
                    businesstypeNumber = businesstype.getString("number");
                }
                return new Object[]{id, billNo, entryid, jointdatachannelid, poentryid, businesstypeNumber};
            }
        }, rowMeta);
        ORM orm = ORM.create();
        dynamicObjectList.addAll(orm.toPlainDynamicObjectCollection(dataSet));
        return dynamicObjectList;
    }

    /**
     * 多系统协同服务接口
     */
    private Map<String, Object> executeManualSceneHander(List<Map<String, Object>> attachList,
        DynamicObject dataEntity, String type) {
        // pobillid comes from the first entry row, so the order must have at least one row.
        DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("materialentry");
        Map<String, String> customMap = new HashMap<>(8);
        customMap.put("orderBillId", entryCol.get(0).getString("pobillid"));
        customMap.put("attachmentList", JSON.toJSONString(attachList));
        // The type marks the direction: afterUpload passes A and afterRemove passes B.
        customMap.put("type", type);
        List<DynamicObject> rows = buildDynamicObjectData(new DynamicObject[]{dataEntity});
        MultiDataHandleResult handleResult =
            ScMultiDataHandleServiceHelper.executeManualSceneHandle("manualorderuploadfile", rows, customMap);
        String message = handleResult.getMessage();
        Map<String, Object> resultMap = null;
        // The reply message is decoded twice: first from a JSON string literal to a String, then
        // that String to a Map. A blank message or a parse failure gives null, and both callers
        // treat null as failure.
        if (StringUtils.isNotBlank(message)) {
            try {
                String parse = SerializationUtils.fromJsonString(message, String.class);
                resultMap = SerializationUtils.fromJsonString(parse, Map.class);
            } catch (Exception e) {
                log.warn(e);
            }
        }
        return resultMap;
    }

    /**
     * 附件删除
     */
    public void afterRemove(UploadEvent evt) {
        // Removal runs in the reverse order of upload: the remote delete comes first, and local
        // attachments are deleted only when it succeeds.
        Object[] urls = evt.getUrls();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        List<Map<String, Object>> attachList = new ArrayList<>(1024);
        for (Object url : urls) {
            @SuppressWarnings("unchecked")
            Map<String, Object> attachDynMap = (Map<String, Object>) url;
            attachList.add(attachDynMap);
        }
        // Without the CQ configuration, this method deletes no local attachment records itself.
        if (ApiConfigUtil.hasCQScmConfig()) {
            Map<String, Object> resultMap = executeManualSceneHander(attachList, dataEntity, "B");
            if (resultMap == null || !Boolean.parseBoolean(String.valueOf(resultMap.get("success")))) {
                StringBuilder strBuilder = new StringBuilder();
                strBuilder.append(ResManager.loadKDString("附件删除失败:", "ScpOrderEdit_3", "scm-scp-formplugin",
                        new Object[0]));
                strBuilder.append(resultMap != null ? resultMap.get("message") : "");
                this.getView().showErrorNotification(strBuilder.toString());
            } else {
                // 远程调用成功后删除本地附件
                this.deleteAttach(urls, dataEntity);
            }
        }
        if (ApiConfigUtil.hasEASScmConfig() || ApiConfigUtil.hasXKScmConfig()) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("isStrict","false");
            OperationServiceHelper.executeOperate("attachsync", "pur_order",
                new Object[]{dataEntity.getPkValue()}, option);
        }
    }

    /**
     * 本地附件删除
     */
    private void deleteAttach(Object[] urls, DynamicObject dataEntity) {
        // Matches bos_attachment records on the supplier panel key, this order's id as a string,
        // bill type pur_order and the files' uid values. Duplicate uids collapse in the set.
        QFilter qFilters = new QFilter("fattachmentpanel", "=", "supattachmentpanel");
        qFilters.and(new QFilter("FInterID", "=", dataEntity.getString("id")));
        qFilters.and(new QFilter("FBillType", "=", "pur_order"));
        Set<String> attachIdset = new HashSet<>(1024);
        for (Object url : urls) {
            Map<String, Object> attachDynMap = (Map<String, Object>) url;
            attachIdset.add(String.valueOf(attachDynMap.get("uid")));
        }

        QFilter attachfilter = new QFilter("FNUMBER", "in", attachIdset);
        qFilters.and(attachfilter);
        DeleteServiceHelper.delete("bos_attachment", qFilters.toArray());
    }
}
