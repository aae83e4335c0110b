// Stand-in for the host platform: the data model of a form, with batch and init calls.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class AbstractFormDataModel implements IDataModel {
    public abstract int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values);

    public abstract DynamicObject getEntryCurrentRow(String entryKey);

    public abstract void beginInit();

    public abstract void endInit();
}
