// Stand-in for the host platform: a property; kind is text|decimal|int|long|boolean|date|combo|ref|entry|object.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    public final String name;
    public final String kind;
    public final String refEntity;
    public Object defaultValue;
    public LocaleString displayName;
    DynamicObjectType parent;

    public DynamicProperty(String name, String kind, String refEntity) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.displayName = new LocaleString(name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    @Override
    public Object getValueFast(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    @Override
    public void setValueFast(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }
}
