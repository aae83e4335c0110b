// Stand-in for the host platform: turns data sets into plain DynamicObjects.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
        DynamicObjectType type = new DynamicObjectType("plain");
        for (Field f : ds.getRowMeta().getFields()) {
            type.addProperty(new DynamicProperty(f.getName(), f.getDataType().getKind(), null));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (Row row : ds) {
            DynamicObject o = new DynamicObject(type);
            for (Field f : ds.getRowMeta().getFields()) {
                o.set(f.getName(), row.get(f.getName()));
            }
            result.add(o);
        }
        ds.close();
        return result;
    }
}
