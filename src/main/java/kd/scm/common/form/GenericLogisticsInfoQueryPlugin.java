/*
 * Base form plugin for query pages. Subclasses supply allotInitDynamicData, run after new data is
 * created, and allotClickDynamicData, run when btnquery is clicked. The helpers let them read
 * custom show parameters, turn the query panel into the field-operator-value map that
 * ORMUtil.buildFilters takes, and refill the entryentity grid.
 */
package kd.scm.common.form;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 通用物流查询：查询面板字段 f+字段名 过滤，结果显示在分录 entryentity
 */
public abstract class GenericLogisticsInfoQueryPlugin extends AbstractFormPlugin {

    protected static final String ENTRY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The button has to be registered here, or click never receives its events.
        addClickListeners("btnquery");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        allotInitDynamicData();
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        if ("btnquery".equals(((Control) e.getSource()).getKey())) {
            allotClickDynamicData();
        }
    }

    protected abstract void allotInitDynamicData();

    protected abstract void allotClickDynamicData();

    protected boolean isFromSupplier() {
        Object fromSupplier = getView().getFormShowParameter().getCustomParam("isFromSupplier");
        // A missing parameter means false, and "TRUE" counts as true because parseBoolean ignores
        // case.
        return fromSupplier != null && Boolean.parseBoolean(fromSupplier.toString());
    }

    protected String[] getEntityKeys() {
        Object keys = getView().getFormShowParameter().getCustomParam("ENTRY_KEY");
        // ENTRY_KEY is comma-separated, so "a,b" gives two keys; the spaces around names are kept.
        return keys == null ? new String[0] : keys.toString().split(",");
    }

    protected Map<String, Map<String, Object>> assembleFilterValue(String entityKey) {
        Map<String, Map<String, Object>> filterMap = new HashMap<>();
        DynamicObject data = getModel().getDataEntity();
        for (IDataEntityProperty property : data.getDataEntityType().getProperties()) {
            String name = property.getName();
            Object value = data.get(name);
            // Only non-entry properties whose names start with f and that hold a non-empty value
            // become conditions. For example, fsupplier holding a supplier object yields
            // {"supplier": {"=": its primary key}}.
            if (!name.startsWith("f") || property instanceof EntryProp || value == null || "".equals(value)) {
                continue;
            }
            Map<String, Object> condition = new HashMap<>(1);
            condition.put("=", value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            filterMap.put(name.substring(1), condition);
        }
        return filterMap;
    }

    protected void allotDynamicData(List<DynamicObject> rows) {
        // Existing rows are removed first, so each call replaces the grid instead of appending to
        // it.
        clearData();
        IDataModel model = getModel();
        for (DynamicObject row : rows) {
            int index = model.createNewEntryRow(ENTRY);
            for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
                // Every property of the row is copied by name into the new entry row, so this
                // relies on row property names matching entryentity field names.
                model.setValue(property.getName(), row.get(property.getName()), index);
            }
        }
    }

    protected void clearData() {
        getModel().deleteEntryData(ENTRY);
    }
}
