// Stand-in for the host platform: loads full data entities from the store (copies).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import hoststub.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityNumber) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityNumber));
    }

    public static DynamicObject loadSingle(Object pk, String entityNumber) {
        return Store.load(entityNumber, pk);
    }

    /**
     * selectFields is ignored, so the whole stored object comes back, whereas the platform fills
     * only the listed fields.
     */
    public static DynamicObject[] load(String entityNumber, String selectFields, QFilter[] filters) {
        return Store.load(entityNumber, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = Store.load(type.getName(), pk);
            if (o != null) {
                out.add(o);
            }
        }
        return out.toArray(new DynamicObject[0]);
    }
}
