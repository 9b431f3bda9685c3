// Stand-in for the Firebase SDK: a small in-memory replacement used by this project's builds and tests.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A location with an optional ordering, filter and limit. Children are ordered by key unless
 * orderByChild is given; keys that are 32-bit integers come first, in numeric order, then the
 * others as strings. Ordered by a child value: missing, false, true, numbers, strings, then
 * objects, with equal values ordered by key.
 */
public class Query {

    final List<String> path;
    private final String orderByChild;
    private final boolean hasEqualTo;
    private final Object equalTo;
    private final int limitToLast;

    Query(List<String> path, String orderByChild, boolean hasEqualTo, Object equalTo, int limitToLast) {
        this.path = Collections.unmodifiableList(new ArrayList<String>(path));
        this.orderByChild = orderByChild;
        this.hasEqualTo = hasEqualTo;
        this.equalTo = equalTo;
        this.limitToLast = limitToLast;
    }

    public Query orderByChild(String childPath) {
        if (childPath == null || childPath.isEmpty()) {
            throw new IllegalArgumentException("orderByChild needs a child path");
        }
        return new Query(path, childPath, hasEqualTo, equalTo, limitToLast);
    }

    public Query equalTo(String value) {
        return new Query(path, orderByChild, true, value, limitToLast);
    }

    public Query equalTo(boolean value) {
        return new Query(path, orderByChild, true, value, limitToLast);
    }

    public Query limitToLast(int limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Limit must be a positive integer!");
        }
        return new Query(path, orderByChild, hasEqualTo, equalTo, limit);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        LocalTree.addValueListener(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        LocalTree.addValueListener(this, listener, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        LocalTree.addChildListener(this, listener);
        return listener;
    }

    /** Stops the listener wherever it was added at this location, with or without a query. */
    public void removeEventListener(ValueEventListener listener) {
        LocalTree.remove(this, listener);
    }

    /** Stops the listener wherever it was added at this location, with or without a query. */
    public void removeEventListener(ChildEventListener listener) {
        LocalTree.remove(this, listener);
    }

    /** Accepted and ignored: all data is in memory already. */
    public void keepSynced(boolean keepSynced) {
    }

    // ---------------------------------------------------------------- the query's view

    /**
     * The data at this location as this query sees it: for a map, its children in the query's
     * order, filtered and limited, as a LinkedHashMap (null when none is left); otherwise the value.
     */
    Object view(Object data) {
        if (!(data instanceof Map)) {
            return data;
        }
        List<Map.Entry<String, Object>> children = new ArrayList<Map.Entry<String, Object>>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) data).entrySet()) {
            @SuppressWarnings("unchecked")
            Map.Entry<String, Object> child = (Map.Entry<String, Object>) entry;
            if (!hasEqualTo || compareValues(orderValue(child.getValue()), equalTo) == 0) {
                children.add(child);
            }
        }
        Collections.sort(children, new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                int byValue = orderByChild == null ? 0
                        : compareValues(orderValue(a.getValue()), orderValue(b.getValue()));
                return byValue != 0 ? byValue : compareKeys(a.getKey(), b.getKey());
            }
        });
        int from = limitToLast > 0 ? Math.max(0, children.size() - limitToLast) : 0;
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> child : children.subList(from, children.size())) {
            result.put(child.getKey(), child.getValue());
        }
        return result.isEmpty() ? null : result;
    }

    /** The value a child is ordered and filtered by. */
    private Object orderValue(Object child) {
        if (orderByChild == null) {
            return child;
        }
        return LocalTree.valueAt(child, DatabaseReference.split(orderByChild));
    }

    static int compareKeys(String a, String b) {
        Integer intA = intKey(a);
        Integer intB = intKey(b);
        if (intA != null && intB != null) {
            return intA.compareTo(intB);
        }
        if (intA != null || intB != null) {
            return intA != null ? -1 : 1;
        }
        return a.compareTo(b);
    }

    private static Integer intKey(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})") || key.equals("-0")) {
            return null;
        }
        long value = Long.parseLong(key);
        return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? (int) value : null;
    }

    private static int compareValues(Object a, Object b) {
        int rankA = rank(a);
        int rankB = rank(b);
        if (rankA != rankB) {
            return rankA < rankB ? -1 : 1;
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (Boolean.FALSE.equals(value)) return 1;
        if (Boolean.TRUE.equals(value)) return 2;
        if (value instanceof Number) return 3;
        if (value instanceof String) return 4;
        return 5;
    }
}
