// Stand-in for the host platform: a filter condition, evaluated in memory against stored objects.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import hoststub.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nested = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter other) {
        nested.add(new Object[]{"and", other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nested.add(new Object[]{"or", other});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    // every property path this filter (with its and/or parts) reads
    public List<String> paths() {
        List<String> out = new ArrayList<>();
        out.add(property);
        nested.forEach(n -> out.addAll(((QFilter) n[1]).paths()));
        return out;
    }

    // true when the object passes; currentEntryRows fixes the row of an entry (else any row may match)
    public boolean test(DynamicObject row, Map<String, DynamicObject> currentEntryRows) {
        boolean ok = testSelf(row, currentEntryRows);
        for (Object[] n : nested) {
            boolean other = ((QFilter) n[1]).test(row, currentEntryRows);
            ok = "and".equals(n[0]) ? ok && other : ok || other;
        }
        return ok;
    }

    private boolean testSelf(DynamicObject row, Map<String, DynamicObject> cur) {
        List<Object> found = Store.values(row, property, cur);
        if (found.isEmpty()) {
            found.add(null);
        }
        for (Object v : found) {
            if (match(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean match(Object v) {
        switch (cp) {
            case "=":
                return eq(v, value);
            case "!=":
            case "<>":
                return !eq(v, value);
            case "<":
                return v != null && compare(v, value) < 0;
            case "<=":
                return v != null && compare(v, value) <= 0;
            case ">":
                return v != null && compare(v, value) > 0;
            case ">=":
                return v != null && compare(v, value) >= 0;
            case "in":
                return in(v);
            case "not in":
                return !in(v);
            case "like":
                return like(v);
            case "is null":
                return eq(v, null);
            case "is not null":
                return !eq(v, null);
            default:
                throw new IllegalArgumentException("operator " + cp);
        }
    }

    private boolean in(Object v) {
        for (Object o : list(value)) {
            if (eq(v, o)) {
                return true;
            }
        }
        return false;
    }

    private boolean like(Object v) {
        if (v == null || value == null) {
            return false;
        }
        StringBuilder re = new StringBuilder();
        for (char c : value.toString().toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(v.toString()).matches();
    }

    private static List<Object> list(Object value) {
        List<Object> out = new ArrayList<>();
        if (value instanceof Collection) {
            out.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                out.add(Array.get(value, i));
            }
        } else {
            out.add(value);
        }
        return out;
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number && !(v instanceof BigDecimal)) {
            return new BigDecimal(v.toString());
        }
        return v instanceof String && ((String) v).trim().isEmpty() ? null : v;
    }

    // null, "", 0 and false all count as empty
    private static boolean empty(Object v) {
        return v == null || v instanceof BigDecimal && ((BigDecimal) v).signum() == 0 || Boolean.FALSE.equals(v)
            || "0".equals(v) || "false".equals(v);
    }

    /**
     * Here null, a blank string, zero, false, "0" and "false" all count as equal, so "=" 0 matches
     * a missing value. The platform turns its filters into SQL, where NULL never passes "=".
     */
    static boolean eq(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return empty(a) && empty(b);
        }
        return compare(a, b) == 0;
    }

    public static int compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            BigDecimal x = num(a);
            BigDecimal y = num(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    private static BigDecimal num(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

}
