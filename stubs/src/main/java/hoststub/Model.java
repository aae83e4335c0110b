// Stand-in for the host platform: the data model of an open view; changes fire the plug-ins' events.
package hoststub;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.AbstractFormPlugin;

public class Model extends AbstractFormDataModel {
    private final View view;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    public final Map<String, Object> contextVariables = new HashMap<>();
    private int init;

    Model(View view, DynamicObject data) {
        this.view = view;
        this.data = data;
    }

    void setData(DynamicObject data) {
        this.data = data;
        currentRows.clear();
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    public DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }

    public MainEntityType getDataEntityType() {
        return (MainEntityType) data.getDataEntityType();
    }

    // the entry that holds the field, or null for a header field
    String entryOf(String prop) {
        IDataEntityProperty p = data.getDataEntityType().findProperty(prop);
        return p == null || p.getParent() == data.getDataEntityType() ? null : p.getParent().getName();
    }

    public Object getValue(String prop) {
        String entry = entryOf(prop);
        return entry == null ? data.get(prop) : getValue(prop, current(entry));
    }

    public Object getValue(String prop, int row) {
        String entry = entryOf(prop);
        if (entry == null) {
            return data.get(prop);
        }
        DynamicObject r = getEntryRowEntity(entry, row);
        return r == null ? null : r.get(prop);
    }

    public void setValue(String prop, Object value) {
        String entry = entryOf(prop);
        setValue(prop, value, entry == null ? 0 : current(entry));
    }

    public void setValue(String prop, Object value, int row) {
        String entry = entryOf(prop);
        DynamicObject target = data;
        if (entry != null) {
            target = getEntryRowEntity(entry, row);
            if (target == null) {
                return;
            }
        }
        Object old = target.get(prop);
        target.set(prop, value);
        Object now = target.get(prop);
        if (init == 0 && !Objects.equals(old, now)) {
            PropertyChangedArgs e = new PropertyChangedArgs(target.getDataEntityType().getProperty(prop),
                    new ChangeData[]{new ChangeData(target, entry == null ? 0 : row, old, now)});
            for (AbstractFormPlugin p : view.plugins()) {
                p.propertyChanged(e);
            }
        }
    }

    /**
     * The flag is ignored in this stub, unlike the platform's data model, which records whether
     * the data counts as changed.
     */
    public void setDataChanged(boolean changed) {
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) {
        IDataEntityProperty p = data.getDataEntityType().findProperty(entryKey);
        if (p == null || p.getParent() == data.getDataEntityType()) {
            return data.getDynamicObjectCollection(entryKey);
        }
        DynamicObject parentRow = getEntryCurrentRow(p.getParent().getName());
        return parentRow == null ? new DynamicObjectCollection() : parentRow.getDynamicObjectCollection(entryKey);
    }

    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = rows.addNew();
        int index = rows.size() - 1;
        currentRows.put(entryKey, index);
        AfterAddRowEventArgs e = new AfterAddRowEventArgs((EntryProp) data.getDataEntityType().findProperty(entryKey),
                new RowDataEntity[]{new RowDataEntity(index, row)});
        for (AbstractFormPlugin p : view.plugins()) {
            p.afterAddRow(e);
        }
        return index;
    }

    public void putContextVariable(String key, Object value) {
        contextVariables.put(key, value);
    }

    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] created = new int[values.rows.size()];
        for (int i = 0; i < created.length; i++) {
            rows.addNew();
            created[i] = rows.size() - 1;
            for (Map.Entry<String, Object> v : values.rows.get(i).entrySet()) {
                setValue(v.getKey(), v.getValue(), created[i]);
            }
        }
        return created;
    }

    public DynamicObject getEntryCurrentRow(String entryKey) {
        return getEntryRowEntity(entryKey, current(entryKey));
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    private int current(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    public void beginInit() {
        init++;
    }

    public void endInit() {
        init--;
    }
}
