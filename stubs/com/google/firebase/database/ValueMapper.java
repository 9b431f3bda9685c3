// Stand-in for the Firebase SDK: a small in-memory replacement used by this project's builds and tests.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Converts between the app's objects and the plain values kept in the tree:
 * Map&lt;String, Object&gt;, String, Long, Double and Boolean. Null means "no value", so null
 * entries and empty maps are dropped.
 *
 * Bean properties are named from public getters, getX/isX giving "x" with the first letter
 * lower-cased (getUser_Id gives "user_Id", getUserId gives "userId"), and from public fields, whose
 * name is used as it is. Reading sets a property through setX, or else through a field of that name.
 */
final class ValueMapper {

    private ValueMapper() {
    }

    // ---------------------------------------------------------------- writing

    /** Turns anything the app passes to setValue into a plain value (or null). */
    static Object toPlain(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Integer || value instanceof Long
                || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Character || value instanceof Enum) {
            // Each Character or enum is stored as its toString(), while the Firebase SDK stores an
            // enum by its name(). The two differ for any enum that overrides toString().
            return value.toString();
        }
        Map<String, Object> map = new HashMap<String, Object>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                putIfPresent(map, String.valueOf(entry.getKey()), toPlain(entry.getValue()));
            }
        } else if (value instanceof Collection) {
            int index = 0;
            for (Object item : (Collection<?>) value) {
                putIfPresent(map, String.valueOf(index++), toPlain(item));
            }
        } else {
            writeBean(value, map);
        }
        return map.isEmpty() ? null : map;
    }

    private static void writeBean(Object bean, Map<String, Object> out) {
        for (Method method : bean.getClass().getMethods()) {
            String property = getterProperty(method);
            if (property != null) {
                putIfPresent(out, property, toPlain(invoke(method, bean)));
            }
        }
        for (Field field : bean.getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !out.containsKey(field.getName())) {
                putIfPresent(out, field.getName(), toPlain(read(field, bean)));
            }
        }
    }

    /** The property a getter reads, or null if the method is not a getter. */
    private static String getterProperty(Method method) {
        if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
                || method.getDeclaringClass() == Object.class) {
            return null;
        }
        String name = method.getName();
        if (name.startsWith("get") && name.length() > 3 && method.getReturnType() != void.class) {
            return lowerFirst(name.substring(3));
        }
        Class<?> type = method.getReturnType();
        if (name.startsWith("is") && name.length() > 2
                && (type == boolean.class || type == Boolean.class)) {
            return lowerFirst(name.substring(2));
        }
        return null;
    }

    private static void putIfPresent(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    // ---------------------------------------------------------------- reading

    /** Returns a fresh copy of a plain value, maps as HashMap, as getValue() hands out. */
    static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> copy = new HashMap<String, Object>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            copy.put((String) entry.getKey(), copy(entry.getValue()));
        }
        return copy;
    }

    /** Converts a plain value to the given class, as getValue(Class) does. */
    @SuppressWarnings("unchecked")
    static <T> T convert(Object value, Class<T> type) {
        if (value == null) {
            return null;
        }
        if (type == Object.class || value instanceof Map && type.isAssignableFrom(HashMap.class)) {
            return (T) copy(value);
        }
        if (type == String.class) {
            if (value instanceof String) {
                return (T) value;
            }
            if (value instanceof Number) {
                // Here a stored number read as String gives its text, for example 5L gives "5".
                // The Firebase SDK throws a DatabaseException for this instead.
                return (T) value.toString();
            }
        } else if (type == Boolean.class || type == boolean.class) {
            if (value instanceof Boolean) {
                return (T) value;
            }
        } else if (isNumberType(type)) {
            if (value instanceof Number) {
                return (T) toNumber((Number) value, type);
            }
        } else if (value instanceof Map && !type.isPrimitive() && !type.isInterface()) {
            return readBean((Map<String, Object>) value, type);
        }
        throw new DatabaseException("Failed to convert value of type "
                + value.getClass().getName() + " to " + type.getName());
    }

    private static boolean isNumberType(Class<?> type) {
        return type == Integer.class || type == int.class || type == Long.class || type == long.class
                || type == Double.class || type == double.class || type == Float.class
                || type == float.class || type == Short.class || type == short.class
                || type == Byte.class || type == byte.class;
    }

    private static Object toNumber(Number number, Class<?> type) {
        if (type == Integer.class || type == int.class) {
            // Here an out-of-range number wraps silently through intValue(), for example
            // 4294967297L gives 1. The Firebase SDK throws a DatabaseException when a value does
            // not fit in 32 bits.
            return number.intValue();
        }
        if (type == Long.class || type == long.class) {
            return number.longValue();
        }
        if (type == Double.class || type == double.class) {
            return number.doubleValue();
        }
        if (type == Float.class || type == float.class) {
            return number.floatValue();
        }
        if (type == Short.class || type == short.class) {
            // Here short and byte targets convert by plain narrowing, so 300L read as byte gives
            // 44. The Firebase SDK does not support deserializing to short or byte and throws.
            return number.shortValue();
        }
        return number.byteValue();
    }

    private static <T> T readBean(Map<String, Object> values, Class<T> type) {
        T bean;
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            bean = constructor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + type.getName()
                    + " does not define a no-argument constructor.");
        } catch (Exception e) {
            throw new DatabaseException("Could not create an instance of " + type.getName(), e);
        }
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            setProperty(bean, entry.getKey(), entry.getValue());
        }
        return bean;
    }

    /** Sets one property through its setter, or else a field of that name; unknown keys are skipped. */
    private static void setProperty(Object bean, String property, Object value) {
        for (Method method : bean.getClass().getMethods()) {
            String name = method.getName();
            if (name.startsWith("set") && name.length() > 3 && method.getParameterTypes().length == 1
                    && !Modifier.isStatic(method.getModifiers())
                    && lowerFirst(name.substring(3)).equals(property)) {
                Class<?> parameter = method.getParameterTypes()[0];
                try {
                    method.setAccessible(true);
                    method.invoke(bean, convert(value, boxed(parameter)));
                } catch (Exception e) {
                    throw new DatabaseException("Could not set property " + property, e);
                }
                return;
            }
        }
        Field field = findField(bean.getClass(), property);
        if (field != null) {
            try {
                field.setAccessible(true);
                field.set(bean, convert(value, boxed(field.getType())));
            } catch (IllegalAccessException e) {
                throw new DatabaseException("Could not set field " + property, e);
            }
        }
    }

    /** A field named like the property, or whose name with a lower-cased first letter is. */
    private static Field findField(Class<?> type, String property) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())
                        && (field.getName().equals(property)
                        || lowerFirst(field.getName()).equals(property))) {
                    return field;
                }
            }
        }
        return null;
    }

    private static Class<?> boxed(Class<?> type) {
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == boolean.class) return Boolean.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        return type;
    }

    // ---------------------------------------------------------------- helpers

    static String lowerFirst(String name) {
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    private static Object invoke(Method method, Object bean) {
        try {
            method.setAccessible(true); // the bean's class itself may not be public
            return method.invoke(bean);
        } catch (Exception e) {
            throw new DatabaseException("Could not read " + method.getName() + " of "
                    + bean.getClass().getName(), e);
        }
    }

    private static Object read(Field field, Object bean) {
        try {
            field.setAccessible(true);
            return field.get(bean);
        } catch (IllegalAccessException e) {
            throw new DatabaseException("Could not read field " + field.getName(), e);
        }
    }
}
