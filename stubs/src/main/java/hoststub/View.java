// Stand-in for the host platform: an open form or list; records what a user sees and plays a user's actions.
package hoststub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class View implements IListView {
    private static final Set<String> STANDARD = Set.of("save", "submit", "audit", "unsubmit", "unaudit");
    private static int pages;

    public final List<String> messages = new ArrayList<>();
    public final List<String> tips = new ArrayList<>();
    public final List<String> errors = new ArrayList<>();
    public final List<String> confirms = new ArrayList<>();
    public final List<FormShowParameter> shownForms = new ArrayList<>();
    public final List<String> invokedOperations = new ArrayList<>();
    public final List<OperationResult> operationResults = new ArrayList<>();
    public final List<Object[]> controlMethods = new ArrayList<>();
    public final Map<String, List<CellStyle>> cellStyles = new LinkedHashMap<>();
    public final Map<String, Boolean> collapsed = new HashMap<>();
    public final Map<String, Boolean> mustInput = new HashMap<>();
    public final List<Object[]> downloads = new ArrayList<>();
    public String focus;
    public String openedUrl;
    public boolean closed;
    public Object returnData;
    View parent;

    final FormShowParameter param;
    final String formId;
    final String billFormId;
    final Meta meta;
    final Model model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final String pageId = "page" + (++pages);
    private String confirmId;
    private List<QFilter> listFilters;
    private List<DynamicObject> rows = new ArrayList<>();
    private final ListSelectedRowCollection selection = new ListSelectedRowCollection();

    View(FormShowParameter param) {
        this.param = param;
        billFormId = param instanceof ListShowParameter ? ((ListShowParameter) param).getBillFormId() : null;
        formId = billFormId != null ? billFormId : param.getFormId();
        meta = Meta.get(formId);
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        DynamicObject data = pk == null || billFormId != null ? BusinessDataServiceHelper.newDynamicObject(formId)
                : BusinessDataServiceHelper.loadSingle(pk, formId);
        if (data == null) {
            throw new IllegalArgumentException("no " + formId + " " + pk);
        }
        model = new Model(this, data);
        for (String name : meta == null ? List.<String>of() : billFormId != null ? meta.listPlugins : meta.plugins) {
            try {
                AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                p.setView(this);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + name, e);
            }
        }
    }

    List<AbstractFormPlugin> plugins() {
        return new ArrayList<>(plugins);
    }

    void fire(Consumer<AbstractFormPlugin> event) {
        plugins().forEach(event);
    }

    boolean isBill() {
        return param instanceof BillShowParameter && ((BillShowParameter) param).getPkId() != null;
    }

    void query() {
        if (listFilters == null) {
            SetFilterEvent e = new SetFilterEvent(new ArrayList<>(((ListShowParameter) param).getListFilterParameter().getQFilters()));
            fire(p -> {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).setFilter(e);
                }
            });
            listFilters = e.getQFilters();
        }
        rows = Arrays.asList(BusinessDataServiceHelper.load(billFormId, "id", listFilters.toArray(new QFilter[0])));
        selection.clear();
    }

    void bindGrids() {
        new ArrayList<>(controls.values()).forEach(c -> {
            if (c instanceof EntryGrid) {
                ((EntryGrid) c).bindData();
            }
        });
    }

    // ---- IFormView / IListView ----

    public FormShowParameter getFormShowParameter() {
        return param;
    }

    public Model getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> create(k).init(k, this));
    }

    private Control create(String key) {
        String kind = meta == null ? null : meta.controls.get(key);
        IDataEntityProperty p = model.getDataEntity().getDataEntityType().findProperty(key);
        if (kind == null && billFormId != null && "billlistap".equals(key)) {
            kind = "billlist";
        } else if (kind == null && p instanceof EntryProp) {
            kind = "entry";
        } else if (kind == null && p instanceof DynamicProperty) {
            kind = "ref".equals(((DynamicProperty) p).kind) ? "basedata" : ((DynamicProperty) p).kind;
        }
        switch (kind == null ? "" : kind) {
            case "entry":
            case "entrygrid":
                return new EntryGrid();
            case "attachment":
                return new AttachmentPanel();
            case "container":
                return new Container();
            case "billlist":
                return new BillList();
            case "basedata":
                return new BasedataEdit();
            case "combo":
                return new ComboEdit();
            default:
                return new Control();
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) new IPageCache() {
                public String get(String key) {
                    return cache.get(key);
                }

                public void put(String key, String value) {
                    cache.put(key, value);
                }

                public void remove(String key) {
                    cache.remove(key);
                }
            };
        }
        // Only the page cache and the client view proxy are served in this stub; any other service
        // type gives null.
        return type == IClientViewProxy.class ? (T) new ClientViewProxy(controlMethods) : null;
    }

    // the page the form was opened in: the first form of the chain of children
    public IFormView getMainView() {
        return parent == null ? this : parent.getMainView();
    }

    public String getPageId() {
        return pageId;
    }

    public void showMessage(String msg) {
        messages.add(msg);
    }

    /**
     * In this stub the message type is dropped, whereas the platform's view uses it to choose how
     * the message is shown.
     */
    public void showMessage(String msg, String detail, MessageTypes type) {
        messages.add(detail == null ? msg : msg + "\n" + detail);
    }

    public void showTipNotification(String msg) {
        tips.add(msg);
    }

    /**
     * In this stub the display time is ignored, whereas the platform keeps the tip on screen for
     * the given milliseconds.
     */
    public void showTipNotification(String msg, Integer showMillis) {
        tips.add(msg);
    }

    public void showErrorNotification(String msg) {
        errors.add(msg);
    }

    public void showConfirm(String msg, MessageBoxOptions options) {
        showConfirm(msg, null, options, ConfirmTypes.Default, null);
    }

    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, ConfirmTypes.Default, listener);
    }

    /**
     * In this stub only the message and the callback id are kept; the detail, the box options and
     * the confirm type, which the platform's view shows to the user, are dropped.
     */
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        confirms.add(msg);
        confirmId = listener == null ? null : listener.getCallBackId();
    }

    /**
     * In this stub the form is only recorded and not opened, as the platform's view would; child()
     * opens the last recorded one when a test asks for it.
     */
    public void showForm(FormShowParameter p) {
        shownForms.add(p);
    }

    public void setVisible(Boolean value, String... keys) {
        for (String k : keys) {
            visible.put(k, value);
        }
    }

    public void setEnable(Boolean value, String... keys) {
        setEnable(value, -1, keys);
    }

    public void setEnable(Boolean value, int row, String... keys) {
        for (String k : keys) {
            enabled.put(row < 0 ? k : k + "#" + row, value);
        }
    }

    /**
     * In this stub only entry grids are bound again, whereas the platform's view refreshes every
     * control from the model.
     */
    public void updateView() {
        bindGrids();
    }

    public void updateView(String key) {
        if (controls.get(key) instanceof EntryGrid) {
            ((EntryGrid) controls.get(key)).bindData();
        }
    }

    /**
     * In this stub the work goes to Ops, which checks no more than the bill status, while the
     * platform would also run the entity's validators and operation plug-ins.
     */
    public OperationResult invokeOperation(String op) {
        invokedOperations.add(op);
        AbstractOperate source = new AbstractOperate(op) {
        };
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(source);
        fire(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        if ("deleteentry".equals(op)) {
            // the host's entry operation: removes the selected rows of the grids
            controls.values().stream().filter(c -> c instanceof EntryGrid).map(c -> (EntryGrid) c).forEach(g -> {
                int[] sel = g.getSelectRows();
                Arrays.sort(sel);
                for (int i = sel.length - 1; i >= 0; i--) {
                    model.getEntryEntity(g.getKey()).remove(sel[i]);
                }
                g.clearEntryState();
            });
        }
        Object pk = model.getDataEntity().getPkValue();
        if ("refresh".equals(op) && billFormId != null) {
            query();
        } else if ("refresh".equals(op)) {
            reload(pk);
            fire(p -> p.afterLoadData(new EventObject(this)));
            fire(p -> p.afterBindData(new EventObject(this)));
            bindGrids();
        } else if (billFormId != null) {
            DynamicObject[] bills = BusinessDataServiceHelper.load(selection.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType(billFormId));
            result = Ops.run(op, billFormId, bills, OperateOption.create());
        } else {
            result = Ops.run(op, formId, new DynamicObject[]{model.getDataEntity()}, OperateOption.create());
            if (STANDARD.contains(op) && result.isSuccess()) {
                reload(model.getDataEntity().getPkValue());
            }
        }
        OperationResult done = result;
        // the host shows the messages of a failed operation
        if (!done.isSuccess()) {
            done.getAllErrorOrValidateInfo().forEach(i -> errors.add(i.getMessage()));
        }
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(source, op, done)));
        return result;
    }

    private void reload(Object pk) {
        DynamicObject data = pk == null || "0".equals(pk.toString()) ? null : BusinessDataServiceHelper.loadSingle(pk, formId);
        if (data != null) {
            model.setData(data);
        }
    }

    /**
     * In this stub the address is only recorded, while the platform's view opens it for the user.
     */
    public void openUrl(String url) {
        openedUrl = url;
    }

    /**
     * In this stub the file is only recorded, while the platform's view hands it to the user's
     * browser.
     */
    public void download(String fileName, byte[] data) {
        downloads.add(new Object[]{fileName, data});
    }

    /**
     * An empty body in this stub, while the platform's view sends the target view's pending
     * updates to the client.
     */
    public void sendFormAction(IFormView target) {
    }

    public void returnDataToParent(Object data) {
        returnData = data;
    }

    // closing a child opened through child() calls back its parent with the returned data
    public void close() {
        closed = true;
        if (parent != null) {
            parent.closeChild(param, returnData);
        }
    }

    public String getBillFormId() {
        return formId;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selection;
    }

    public void showOperationResult(OperationResult result) {
        operationResults.add(result);
    }

    // ---- what a user sees ----

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    // a field that the metadata declares locked ("lock": true) stays locked until the form enables it
    public boolean isEnabled(String key) {
        Object field = meta == null ? null : meta.fields.get(key);
        return enabled.getOrDefault(key, !(field instanceof Map && Boolean.TRUE.equals(((Map<?, ?>) field).get("lock"))));
    }

    public boolean isEnabled(String key, int row) {
        return enabled.getOrDefault(key + "#" + row, isEnabled(key));
    }

    public List<DynamicObject> listRows() {
        return rows;
    }

    public View child() {
        View child = Host.open(shownForms.get(shownForms.size() - 1));
        child.parent = this;
        return child;
    }

    // ---- what a user does ----

    public void clickItem(String itemKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey);
        fire(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            return;
        }
        fire(p -> p.itemClick(new ItemClickEvent(this, itemKey)));
        String op = meta == null ? null : meta.items.get(itemKey);
        if (op != null && !op.isEmpty()) {
            invokeOperation(op);
        }
    }

    public void setValue(String field, Object value) {
        model.setValue(field, value);
    }

    public void setValue(String field, Object value, int row) {
        String entry = model.entryOf(field);
        if (entry != null) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        model.setValue(field, value, row);
    }

    public int addRow(String entryKey) {
        return model.createNewEntryRow(entryKey);
    }

    public void selectRows(String entryKey, int... rows) {
        EntryGrid grid = getControl(entryKey);
        grid.selectRows(rows, rows.length == 0 ? 0 : rows[0]);
    }

    public void clickRow(String entryKey, int row) {
        EntryGrid grid = getControl(entryKey);
        grid.selectRows(row);
        grid.entryRowClick(row);
    }

    public void clickLink(String entryKey, String field, int row) {
        ((EntryGrid) getControl(entryKey)).hyperLinkClick(field, row);
    }

    public void click(String controlKey) {
        getControl(controlKey).click();
    }

    public void answer(MessageBoxResult r) {
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, confirmId, r);
        fire(p -> p.confirmCallBack(e));
    }

    public void closeChild(FormShowParameter shown, Object returnData) {
        CloseCallBack cb = shown.getCloseCallBack();
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, cb == null ? null : cb.getActionId(), returnData);
        fire(p -> {
            if (cb == null || cb.getPlugin() == null || cb.getPlugin() == p) {
                p.closedCallBack(e);
            }
        });
    }

    public void upload(String panelKey, List<Map<String, Object>> files) {
        ((AttachmentPanel) getControl(panelKey)).upload(files.toArray(), false);
    }

    public void removeAttachment(String panelKey, List<Map<String, Object>> files) {
        ((AttachmentPanel) getControl(panelKey)).upload(files.toArray(), true);
    }

    public ListShowParameter f7(String fieldKey) {
        return ((BasedataEdit) getControl(fieldKey)).f7();
    }

    public void selectPks(Object... pks) {
        selection.clear();
        for (Object pk : pks) {
            int row = 0;
            while (row < rows.size() && !String.valueOf(rows.get(row).getPkValue()).equals(String.valueOf(pk))) {
                row++;
            }
            selection.add(new ListSelectedRow(pk, row));
        }
    }
}
