// Stand-in for the platform's QFilter: a condition on one property ("a.b" follows references) with =, !=, <> or in.
package kd.bos.orm.query;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() { return property; }
    public Object getValue() { return value; }

    public boolean test(DynamicObject obj) {
        Object actual = read(obj, property);
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case "in":
                Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
                return values.stream().anyMatch(v -> same(actual, v));
            // Any other operator, such as >, like or not in, throws in this stub, while the
            // platform's QFilter accepts those operators.
            default:
                throw new UnsupportedOperationException("QFilter operator " + cp);
        }
    }

    private static Object read(DynamicObject obj, String path) {
        Object current = obj;
        for (String name : path.split("\\.")) {
            if (!(current instanceof DynamicObject) || !((DynamicObject) current).containsProperty(name)) {
                return null;
            }
            current = ((DynamicObject) current).get(name);
        }
        return current;
    }

    private static boolean same(Object actual, Object expected) {
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).getPkValue();
        }
        return actual != null && expected != null && String.valueOf(actual).equals(String.valueOf(expected));
    }

    public static boolean testAll(DynamicObject obj, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value;
    }
}
