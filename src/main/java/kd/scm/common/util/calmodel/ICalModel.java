/*
 * Contract for recalculating an entry row after one of its fields changes.
 */
package kd.scm.common.util.calmodel;

import kd.bos.entity.datamodel.IDataModel;

public interface ICalModel {

    void proChanged(IDataModel model, String entryKey, String field, String suffix, int row);
}
