// Stand-in for the host platform: the rows of an entry (or a plain query result).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType type;
    private final Object parent;

    public DynamicObjectCollection() {
        this(new DynamicObjectType("plain"), null);
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        adopt(row, size());
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        adopt(row, index);
        super.add(index, row);
    }

    private void adopt(DynamicObject row, int index) {
        if (parent != null) {
            row.setParent(parent);
        }
        if (row.getDataEntityType().getProperty("seq") != null && row.getInt("seq") == 0) {
            row.set("seq", index + 1);
        }
    }
}
