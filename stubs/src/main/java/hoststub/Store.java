// Stand-in for the host platform: the in-memory database (entity id -> rows by primary key).
package hoststub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final Map<String, Map<Object, DynamicObject>> DATA = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);

    public static void clear() {
        DATA.clear();
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    // the live stored rows of an entity, by primary key (Long)
    public static Map<Object, DynamicObject> rows(String entity) {
        return DATA.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    // new object of the entity with the given properties (an entry may be given as a list of maps), saved
    @SuppressWarnings("unchecked")
    public static DynamicObject add(String entity, Object... keyValues) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < keyValues.length; i += 2) {
            String key = (String) keyValues[i];
            if (o.get(key) instanceof DynamicObjectCollection && keyValues[i + 1] instanceof Collection
                && !(keyValues[i + 1] instanceof DynamicObjectCollection)) {
                for (Map<String, Object> r : (Collection<Map<String, Object>>) keyValues[i + 1]) {
                    DynamicObject row = o.getDynamicObjectCollection(key).addNew();
                    r.forEach(row::set);
                }
            } else {
                o.set(key, keyValues[i + 1]);
            }
        }
        save(o);
        return o;
    }

    // the primary key as a Long where it is numeric
    public static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        try {
            return pk == null ? null : Long.valueOf(pk.toString().trim());
        } catch (NumberFormatException e) {
            return pk;
        }
    }

    private static boolean emptyKey(Object k) {
        return k == null || Long.valueOf(0L).equals(k) || "".equals(k);
    }

    // the object a reference field holds for a primary key: a copy of the stored row, else a new one with only the id
    public static DynamicObject ref(String entity, Object pk) {
        Object k = key(pk);
        if (emptyKey(k)) {
            return null;
        }
        DynamicObject live = rows(entity).get(k);
        if (live != null) {
            return copy(live);
        }
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.values().put("id", k);
        return o;
    }

    // assigns ids where 0 (bill and rows), stores a deep copy; the given object keeps the ids
    public static void save(DynamicObject o) {
        assignIds(o);
        rows(o.getDataEntityType().getName()).put(key(o.getPkValue()), copy(o));
    }

    private static void assignIds(DynamicObject o) {
        if (emptyKey(key(o.getPkValue()))) {
            o.set("id", newId());
        }
        for (Object v : o.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(Store::assignIds);
            }
        }
    }

    public static DynamicObject copy(DynamicObject o) {
        DynamicObject c = new DynamicObject(o.getDataEntityType());
        c.setParent(o.getParent());
        c.values().clear();
        o.values().forEach((k, v) -> {
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection rows = new DynamicObjectCollection(src.getDynamicObjectType(), c);
                src.forEach(r -> rows.add(copy(r)));
                v = rows;
            }
            c.values().put(k, v);
        });
        return c;
    }

    // a copy of the stored object, its references refreshed from the store; null when absent
    public static DynamicObject load(String entity, Object pk) {
        DynamicObject live = rows(entity).get(key(pk));
        return live == null ? null : refresh(copy(live));
    }

    private static DynamicObject refresh(DynamicObject o) {
        o.values().replaceAll((k, v) -> {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(Store::refresh);
            } else if (v instanceof DynamicObject) {
                DynamicObject d = (DynamicObject) v;
                DynamicObject live = rows(d.getDataEntityType().getName()).get(key(d.getPkValue()));
                return live == null ? v : copy(live);
            }
            return v;
        });
        return o;
    }

    // the live rows that pass every filter (a path through an entry matches if any row does)
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject o : rows(entity).values()) {
            if (passes(o, filters, null)) {
                out.add(o);
            }
        }
        return out;
    }

    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        return find(entity, filters).stream().map(o -> refresh(copy(o))).toList();
    }

    public static int delete(String entity, Collection<?> pks) {
        int n = 0;
        for (Object pk : pks) {
            n += rows(entity).remove(key(pk)) == null ? 0 : 1;
        }
        return n;
    }

    private static boolean passes(DynamicObject o, QFilter[] filters, Map<String, DynamicObject> cur) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(o, cur)) {
                    return false;
                }
            }
        }
        return true;
    }

    // the values a dotted path reaches from an object: entries expand to every row unless cur fixes one,
    // references are read from the store
    public static List<Object> values(DynamicObject o, String path, Map<String, DynamicObject> cur) {
        List<Object> out = new ArrayList<>();
        collect(o, path.trim().split("\\."), 0, cur, out);
        return out;
    }

    private static void collect(Object o, String[] seg, int i, Map<String, DynamicObject> cur, List<Object> out) {
        if (i == seg.length) {
            out.add(o);
            return;
        }
        if (!(o instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject d = (DynamicObject) o;
        if (i > 0 && !(d.getParent() instanceof DynamicObject) && !(d.getDataEntityType() instanceof kd.bos.entity.EntryType)) {
            DynamicObject live = rows(d.getDataEntityType().getName()).get(key(d.getPkValue()));
            d = live == null ? d : live;
        }
        Object v = d.get(seg[i]);
        if (v instanceof DynamicObjectCollection) {
            DynamicObject row = cur == null ? null : cur.get(seg[i]);
            if (row != null) {
                collect(row, seg, i + 1, cur, out);
            } else {
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    collect(r, seg, i + 1, cur, out);
                }
            }
        } else {
            collect(v, seg, i + 1, cur, out);
        }
    }

    // plain rows: one property per select item (named by its alias, else its text); one row per entry row
    // (and sub-entry row) when an entry field is selected or filtered
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType main = EntityMetadataCache.getDataEntityType(entity);
        List<String[]> items = new ArrayList<>();
        Set<String> paths = new LinkedHashSet<>();
        for (String item : select.split(",")) {
            String[] p = item.trim().split("\\s+(?i:as\\s+)?");
            if (!p[0].isEmpty()) {
                items.add(new String[]{p[0], p[p.length - 1]});
                paths.add(p[0]);
            }
        }
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    paths.addAll(f.paths());
                }
            }
        }
        List<String[]> order = new ArrayList<>();
        if (orderBy != null) {
            for (String o : orderBy.split(",")) {
                if (!o.trim().isEmpty()) {
                    String[] by = o.trim().split("\\s+");
                    items.stream().filter(it -> it[1].equals(by[0])).findFirst().ifPresent(it -> by[0] = it[0]);
                    order.add(by);
                    paths.add(by[0]);
                }
            }
        }
        Set<String> entries = new LinkedHashSet<>();
        paths.forEach(p -> entryKeys(main, p.split("\\."), 0, entries));
        List<Object[]> found = new ArrayList<>();
        for (DynamicObject o : rows(entity).values()) {
            for (Map<String, DynamicObject> cur : expand(o, entries, new HashMap<>())) {
                if (passes(o, filters, cur)) {
                    found.add(new Object[]{o, cur});
                }
            }
        }
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (String[] o : order) {
            Comparator<Object[]> c = Comparator.comparing(r -> first((DynamicObject) r[0], o[0], r[1]), QFilter::compare);
            cmp = cmp.thenComparing(o.length > 1 && o[1].equalsIgnoreCase("desc") ? c.reversed() : c);
        }
        found.sort(cmp);
        DynamicObjectType type = new DynamicObjectType(entity);
        items.forEach(it -> type.addProperty(new DynamicProperty(it[1], "object", null)));
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (Object[] r : found) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(type);
            items.forEach(it -> {
                Object v = first((DynamicObject) r[0], it[0], r[1]);
                row.set(it[1], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            });
            result.add(row);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Object first(DynamicObject o, String path, Object cur) {
        List<Object> v = values(o, path, (Map<String, DynamicObject>) cur);
        return v.isEmpty() ? null : v.get(0);
    }

    private static void entryKeys(DynamicObjectType t, String[] seg, int i, Set<String> out) {
        IDataEntityProperty p = i < seg.length ? t.getProperty(seg[i]) : null;
        if (p instanceof EntryProp) {
            out.add(seg[i]);
            entryKeys(((EntryProp) p).getDynamicCollectionItemPropertyType(), seg, i + 1, out);
        }
    }

    // every combination of rows of the used entries (an empty entry leaves its key unset)
    private static List<Map<String, DynamicObject>> expand(DynamicObject o, Set<String> used, Map<String, DynamicObject> base) {
        List<Map<String, DynamicObject>> combos = List.of(base);
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            DynamicObjectCollection rows = p instanceof EntryProp && used.contains(p.getName()) ? o.getDynamicObjectCollection(p.getName()) : null;
            if (rows == null || rows.isEmpty()) {
                continue;
            }
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> c : combos) {
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> m = new HashMap<>(c);
                    m.put(p.getName(), row);
                    next.addAll(expand(row, used, m));
                }
            }
            combos = next;
        }
        return combos;
    }
}
