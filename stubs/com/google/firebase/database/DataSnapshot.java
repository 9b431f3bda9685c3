// Stand-in for the Firebase SDK: a small in-memory replacement used by this project's builds and tests.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/** An unchanging copy of the data at a location (or of a query's view of it). */
public class DataSnapshot {

    private final List<String> path;
    private final Object value;
    /** True when the children of value are already in the query's order. */
    private final boolean ordered;

    DataSnapshot(List<String> path, Object value, boolean ordered) {
        this.path = path;
        this.value = value;
        this.ordered = ordered;
    }

    /** The last key of the location, or null at the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public boolean exists() {
        return value != null;
    }

    /** A Map (of these same types), String, Long, Double or Boolean; null if there is no data. */
    public Object getValue() {
        return ValueMapper.copy(value);
    }

    /**
     * The data converted to the class: a POJO (made through its no-argument constructor, even a
     * private one, and filled through setters or fields), String, a number type or Boolean.
     */
    public <T> T getValue(Class<T> valueType) {
        return ValueMapper.convert(value, valueType);
    }

    /** The snapshot at a relative path, which may hold several keys separated by '/'. */
    public DataSnapshot child(String pathString) {
        List<String> keys = DatabaseReference.split(pathString);
        List<String> childPath = new ArrayList<String>(path);
        childPath.addAll(keys);
        return new DataSnapshot(childPath, LocalTree.valueAt(value, keys), false);
    }

    public boolean hasChild(String pathString) {
        return child(pathString).exists();
    }

    /** The direct children, in the query's order (by key for a plain location). */
    public Iterable<DataSnapshot> getChildren() {
        List<String> keys = new ArrayList<String>();
        if (value instanceof Map) {
            for (Object key : ((Map<?, ?>) value).keySet()) {
                keys.add((String) key);
            }
        }
        if (!ordered) {
            Collections.sort(keys, new Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    return Query.compareKeys(a, b);
                }
            });
        }
        List<DataSnapshot> children = new ArrayList<DataSnapshot>();
        for (String key : keys) {
            children.add(child(key));
        }
        return children;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + value + " }";
    }
}
