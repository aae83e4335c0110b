// Stand-in for the host platform: the rows an entry grid shows.
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryData {
    private final DynamicObject[] rows;

    public EntryData(DynamicObject[] rows) {
        this.rows = rows;
    }

    public DynamicObject[] getDataEntitys() {
        return rows;
    }
}
