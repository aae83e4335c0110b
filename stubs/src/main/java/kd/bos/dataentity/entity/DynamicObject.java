// Stand-in for the host platform: a data entity holding values by property name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import hoststub.Store;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                values.put(p.getName(), new DynamicObjectCollection(((EntryProp) p).getDynamicCollectionItemPropertyType(), this));
            } else {
                values.put(p.getName(), ((DynamicProperty) p).defaultValue);
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    // the live values (the stand-in's store copies through it)
    public Map<String, Object> values() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    /**
     * A name outside the type gives null here, while the platform's DynamicObject throws for a
     * property its type does not have.
     */
    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            value = convert(p, value);
        }
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                row.parent = this;
            }
        }
        values.put(name, value);
    }

    private static Object convert(DynamicProperty p, Object v) {
        if (v == null || v instanceof DynamicObjectCollection || "object".equals(p.kind)) {
            return v;
        }
        if ("ref".equals(p.kind)) {
            return v instanceof DynamicObject ? v : Store.ref(p.refEntity, v);
        }
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        String s = v.toString().trim();
        switch (p.kind) {
            case "decimal":
                return v instanceof BigDecimal ? v : s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
            case "int":
                return v instanceof Number ? ((Number) v).intValue() : s.isEmpty() ? 0 : Integer.valueOf(s);
            case "long":
                return v instanceof Number ? ((Number) v).longValue() : s.isEmpty() ? 0L : Long.valueOf(s);
            case "boolean":
                return toBoolean(v);
            case "text":
            case "combo":
                return v instanceof String ? v : s;
            default:
                return v;
        }
    }

    static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public int getInt(String name) {
        BigDecimal v = getBigDecimal(name);
        return v == null ? 0 : v.intValue();
    }

    public long getLong(String name) {
        BigDecimal v = getBigDecimal(name);
        return v == null ? 0L : v.longValue();
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    // numbers and numeric texts (a reference gives its primary key); null or blank -> null
    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    /**
     * A name that is not an entry gets a new empty collection stored under it in this stub, where
     * the platform throws for an unknown property.
     */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (!(v instanceof DynamicObjectCollection)) {
            v = new DynamicObjectCollection(new DynamicObjectType(name), this);
            values.put(name, v);
        }
        return (DynamicObjectCollection) v;
    }

    public Object getPkValue() {
        return get("id");
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
