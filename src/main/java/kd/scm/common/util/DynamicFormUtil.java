/*
 * Collects the grid rows the user has selected as data objects, by reading the selected row
 * indexes from the grid control and fetching each of those rows from the model.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

public class DynamicFormUtil {

    public static List<DynamicObject> getSelectedData(IFormView view, IDataModel model, String entryKey) {
        EntryGrid grid = view.getControl(entryKey);
        List<DynamicObject> rows = new ArrayList<>();
        for (int row : grid.getSelectRows()) {
            rows.add(model.getEntryRowEntity(entryKey, row));
        }
        return rows;
    }
}
