// Stand-in for the host platform: entity types built from the metadata files (growable when there is none).
package kd.bos.entity;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import hoststub.Meta;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final List<String> BASIC = Arrays.asList("text", "decimal", "int", "long", "boolean", "date", "combo");

    public static MainEntityType getDataEntityType(String entityNumber) {
        return TYPES.computeIfAbsent(entityNumber, EntityMetadataCache::build);
    }

    private static MainEntityType build(String id) {
        Meta m = Meta.get(id);
        // An entity with no metadata file still gets a base-data type holding only an id here,
        // while the platform's cache throws for an unknown entity number.
        if (m == null || "basedata".equals(m.kind)) {
            MainEntityType t = new BasedataEntityType(id, m == null ? "name" : m.nameProperty);
            t.addProperty(prop("id", "long"));
            if (m != null) {
                t.addProperty(prop("number", "text"));
                t.addProperty(prop("name", "text"));
                fill(t, m.fields, m.entries);
            }
            return t;
        }
        MainEntityType t = new MainEntityType(id);
        t.addProperty(prop("id", "long"));
        if ("bill".equals(m.kind)) {
            t.addProperty(prop("billno", "text"));
            t.addProperty(prop("billstatus", Map.of("type", "combo", "default", "A")));
        }
        fill(t, m.fields, m.entries);
        return t;
    }

    @SuppressWarnings("unchecked")
    private static void fill(DynamicObjectType t, Map<String, Object> fields, Map<String, Object> entries) {
        if (fields != null) {
            fields.forEach((k, v) -> t.addProperty(prop(k, v)));
        }
        if (entries != null) {
            entries.forEach((k, v) -> {
                Map<String, Object> e = (Map<String, Object>) v;
                EntryType rowType = new EntryType(k);
                rowType.addProperty(prop("id", "long"));
                rowType.addProperty(prop("seq", "int"));
                fill(rowType, (Map<String, Object>) e.get("fields"), (Map<String, Object>) e.get("entries"));
                t.addProperty(new EntryProp(k, rowType));
            });
        }
    }

    private static DynamicProperty prop(String name, Object spec) {
        Map<?, ?> s = spec instanceof Map ? (Map<?, ?>) spec : Map.of();
        String type = spec instanceof Map ? String.valueOf(s.get("type") == null ? "text" : s.get("type")) : (String) spec;
        DynamicProperty p;
        if ("decimal".equals(type)) {
            p = new DecimalProp(name);
            p.defaultValue = BigDecimal.ZERO;
        } else if ("combo".equals(type)) {
            ComboProp c = new ComboProp(name);
            if (s.get("items") instanceof List) {
                ((List<?>) s.get("items")).forEach(i -> c.getComboItems().add(new ValueMapItem(String.valueOf(i))));
            }
            p = c;
            p.defaultValue = s.get("default") == null ? "" : s.get("default").toString();
        } else if (BASIC.contains(type)) {
            p = new DynamicProperty(name, type, null);
            p.defaultValue = "int".equals(type) ? (Object) 0 : "long".equals(type) ? (Object) 0L
                : "boolean".equals(type) ? (Object) false : "text".equals(type) ? "" : null;
        } else {
            p = new DynamicProperty(name, "ref", type);
        }
        if (s.get("name") != null) {
            p.displayName = new LocaleString(s.get("name").toString());
        }
        return p;
    }
}
