// Stand-in for the host platform: the data model of a form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    MainEntityType getDataEntityType();

    Object getValue(String prop);

    Object getValue(String prop, int row);

    void setValue(String prop, Object value);

    void setValue(String prop, Object value, int row);

    void setDataChanged(boolean changed);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    void deleteEntryData(String entryKey);

    int createNewEntryRow(String entryKey);

    void putContextVariable(String key, Object value);
}
