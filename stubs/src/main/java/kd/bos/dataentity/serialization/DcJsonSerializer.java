// Stand-in for the platform's DcJsonSerializer: turns design objects into maps and back. A map names its class in "_Type_"
// (bound by the binder, else looked up in the metadata packages); each property with a getter and a setter is a key, its
// name capitalized ("Items", "FieldId"); keys are matched ignoring case; lists and maps with "_Type_" are read as objects;
// a localized text is read from its map or, as a plain string, as the current language's text.
package kd.bos.dataentity.serialization;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.metadata.domainmodel.DomainModelBinder;

public class DcJsonSerializer {
    private static final String TYPE = "_Type_";
    private static final String[] PACKAGES = { "kd.bos.metadata", "kd.bos.metadata.form", "kd.bos.metadata.form.control",
            "kd.bos.metadata.form.mcontrol", "kd.bos.metadata.list", "kd.bos.metadata.filter", "kd.bos.metadata.entity",
            "kd.bos.metadata.entity.commonfield" };
    private final DomainModelBinder binder;

    public DcJsonSerializer(DomainModelBinder binder) {
        this.binder = binder;
    }

    public Object deserializeFromMap(Map<String, Object> map, Object option) {
        try {
            return read(map);
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, new ErrorCode("bos.dcjson.read", "cannot read the design: %s"), e.toString());
        }
    }

    public Map<String, Object> serializeToMap(Object obj, Object option) {
        try {
            return (Map<String, Object>) write(obj);
        } catch (Exception e) {
            throw new KDException(e, new ErrorCode("bos.dcjson.write", "cannot write the design: %s"), e.toString());
        }
    }

    private Object read(Object value) throws Exception {
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(read(item));
            }
            return list;
        }
        if (!(value instanceof Map) || !((Map<?, ?>) value).containsKey(TYPE)) {
            return value;
        }
        Map<String, Object> map = (Map<String, Object>) value;
        Object bean = bindToType((String) map.get(TYPE)).getDeclaredConstructor().newInstance();
        for (PropertyDescriptor pd : Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors()) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                if (pd.getWriteMethod() != null && entry.getValue() != null && entry.getKey().equalsIgnoreCase(pd.getName())) {
                    pd.getWriteMethod().invoke(bean, convert(read(entry.getValue()), pd.getPropertyType()));
                }
            }
        }
        return bean;
    }

    private Class<?> bindToType(String type) {
        Class<?> cls = binder == null ? null : binder.bindToType(type);
        for (int i = 0; cls == null && i < PACKAGES.length; i++) {
            try {
                cls = Class.forName(PACKAGES[i] + "." + type);
            } catch (ClassNotFoundException e) {
                // not in this package
            }
        }
        if (cls == null) {
            throw new KDException(new ErrorCode("bos.dcjson.type", "unknown type %s"), type);
        }
        return cls;
    }

    private static Object convert(Object value, Class<?> type) {
        if (type == LocaleString.class && value instanceof Map) {
            LocaleString text = new LocaleString();
            text.putAll((Map<String, String>) value);
            return text;
        }
        if (type == LocaleString.class && value instanceof String) {
            return new LocaleString((String) value);
        }
        if ((type == boolean.class || type == Boolean.class) && !(value instanceof Boolean)) {
            return Boolean.parseBoolean(String.valueOf(value));
        }
        return type == String.class ? String.valueOf(value) : value;
    }

    private static Object write(Object value) throws Exception {
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(write(item));
            }
            return list;
        }
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Map) {
            return value;
        }
        Map<String, Object> map = new TreeMap<>();
        map.put(TYPE, value.getClass().getSimpleName());
        for (PropertyDescriptor pd : Introspector.getBeanInfo(value.getClass()).getPropertyDescriptors()) {
            Object v = pd.getReadMethod() == null || pd.getWriteMethod() == null ? null : pd.getReadMethod().invoke(value);
            if (v != null) {
                map.put(Character.toUpperCase(pd.getName().charAt(0)) + pd.getName().substring(1), write(v));
            }
        }
        return map;
    }
}
