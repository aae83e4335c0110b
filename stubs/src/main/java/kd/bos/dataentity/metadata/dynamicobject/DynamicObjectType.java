// Stand-in for the host platform: the type of a DynamicObject (entity id, or entry key for entry rows).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.EntryProp;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public DynamicProperty addProperty(DynamicProperty p) {
        properties.removeIf(o -> o.getName().equals(p.getName()));
        properties.add(p);
        p.parent = this;
        return p;
    }

    // this type's property, else one of its entries' (searched in depth)
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty found = getProperty(name);
        for (int i = 0; found == null && i < properties.size(); i++) {
            if (properties.get(i) instanceof EntryProp) {
                found = ((EntryProp) properties.get(i)).getDynamicCollectionItemPropertyType().findProperty(name);
            }
        }
        return found;
    }
}
