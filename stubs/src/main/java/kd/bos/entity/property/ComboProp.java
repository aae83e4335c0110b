// Stand-in for the host platform: a combo (drop-down) field.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicProperty {
    private final List<ValueMapItem> items = new ArrayList<>();

    public ComboProp(String name) {
        super(name, "combo", null);
    }

    /**
     * In this stub the list starts empty and only fills if a caller adds to it, unlike the
     * platform's combo field, which returns the items defined for that field.
     */
    public List<ValueMapItem> getComboItems() {
        return items;
    }
}
