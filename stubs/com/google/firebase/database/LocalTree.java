// Stand-in for the Firebase SDK: a small in-memory replacement used by this project's builds and tests.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The one process-wide data tree and its listeners.
 *
 * The tree is made of plain values (see ValueMapper). A write never changes a map in place: it
 * copies the maps along the written path, so a snapshot handed to a listener keeps the data it was
 * made from. After each write every listener's view is worked out again and, where it changed, the
 * events are posted to the main looper.
 */
final class LocalTree {

    private static final String SEED_RESOURCE = "/firebase-seed.json";

    private static Object root = loadSeed();
    private static final List<Registration> registrations = new ArrayList<Registration>();

    private LocalTree() {
    }

    /** One listener added to one query. */
    private static final class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        final boolean once;
        boolean active = true;
        /** What the listener was last told: the query's view of the data. */
        Object lastView;

        Registration(Query query, ValueEventListener valueListener,
                     ChildEventListener childListener, boolean once) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
            this.once = once;
        }

        Object listener() {
            return valueListener != null ? valueListener : childListener;
        }
    }

    // ---------------------------------------------------------------- data

    static synchronized Object get(List<String> path) {
        return valueAt(root, path);
    }

    static synchronized void set(List<String> path, Object plainValue) {
        root = setAt(root, path, 0, plainValue);
        dispatch();
    }

    static Object valueAt(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** Returns a copy of node with value at path; empty maps turn into null. */
    private static Object setAt(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        Map<String, Object> copy = new HashMap<String, Object>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                copy.put((String) entry.getKey(), entry.getValue());
            }
        }
        String key = path.get(index);
        Object child = setAt(copy.get(key), path, index + 1, value);
        if (child == null) {
            copy.remove(key);
        } else {
            copy.put(key, child);
        }
        return copy.isEmpty() ? null : copy;
    }

    // ---------------------------------------------------------------- listeners

    static synchronized void addValueListener(Query query, ValueEventListener listener, boolean once) {
        final Registration registration = new Registration(query, listener, null, once);
        registrations.add(registration);
        registration.lastView = currentView(query);
        postValue(registration, registration.lastView);
    }

    static synchronized void addChildListener(Query query, ChildEventListener listener) {
        Registration registration = new Registration(query, null, listener, false);
        registrations.add(registration);
        Object view = currentView(query);
        postChildEvents(registration, null, view);
        registration.lastView = view;
    }

    /** Removes every registration of the listener at the query's location. */
    static synchronized void remove(Query query, Object listener) {
        Iterator<Registration> it = registrations.iterator();
        while (it.hasNext()) {
            Registration registration = it.next();
            if (registration.listener() == listener && registration.query.path.equals(query.path)) {
                registration.active = false;
                it.remove();
            }
        }
    }

    private static synchronized void forget(Registration registration) {
        registration.active = false;
        registrations.remove(registration);
    }

    /** Puts the seed back and forgets every listener; events already posted are not delivered. */
    static synchronized void reset() {
        for (Registration registration : registrations) {
            registration.active = false;
        }
        registrations.clear();
        root = loadSeed();
    }

    private static Object currentView(Query query) {
        return query.view(valueAt(root, query.path));
    }

    /** Works out every listener's view again; as in the SDK, listeners at deeper paths hear of a write first. */
    private static void dispatch() {
        List<Registration> deepestFirst = new ArrayList<Registration>(registrations);
        Collections.sort(deepestFirst, new Comparator<Registration>() {
            @Override
            public int compare(Registration a, Registration b) {
                return b.query.path.size() - a.query.path.size();
            }
        });
        for (Registration registration : deepestFirst) {
            if (registration.once) {
                continue; // its only event is already on its way
            }
            Object view = currentView(registration.query);
            if (equal(view, registration.lastView)) {
                continue;
            }
            if (registration.valueListener != null) {
                postValue(registration, view);
            } else {
                postChildEvents(registration, registration.lastView, view);
            }
            registration.lastView = view;
        }
    }

    private static void postValue(final Registration registration, Object view) {
        final DataSnapshot snapshot = new DataSnapshot(registration.query.path, view, true);
        post(registration, new Runnable() {
            @Override
            public void run() {
                if (registration.once) {
                    forget(registration);
                }
                registration.valueListener.onDataChange(snapshot);
            }
        });
    }

    /** Posts removed events, then added and changed events in the query's order. */
    private static void postChildEvents(final Registration registration, Object oldView, Object newView) {
        final ChildEventListener listener = registration.childListener;
        Map<String, Object> before = children(oldView);
        Map<String, Object> after = children(newView);
        for (Map.Entry<String, Object> entry : before.entrySet()) {
            if (!after.containsKey(entry.getKey())) {
                final DataSnapshot snapshot = childSnapshot(registration, entry);
                post(registration, new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildRemoved(snapshot);
                    }
                });
            }
        }
        String previousKey = null;
        for (Map.Entry<String, Object> entry : after.entrySet()) {
            final DataSnapshot snapshot = childSnapshot(registration, entry);
            final String previous = previousKey;
            if (!before.containsKey(entry.getKey())) {
                post(registration, new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildAdded(snapshot, previous);
                    }
                });
            } else if (!equal(before.get(entry.getKey()), entry.getValue())) {
                post(registration, new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildChanged(snapshot, previous);
                    }
                });
            }
            previousKey = entry.getKey();
        }
    }

    private static DataSnapshot childSnapshot(Registration registration, Map.Entry<String, Object> entry) {
        List<String> path = new ArrayList<String>(registration.query.path);
        path.add(entry.getKey());
        return new DataSnapshot(path, entry.getValue(), false);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> children(Object view) {
        if (view instanceof Map) {
            return (Map<String, Object>) view;
        }
        return Collections.emptyMap();
    }

    /** Runs the event on the main looper, unless the listener was removed in the meantime. */
    private static void post(final Registration registration, final Runnable event) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (registration.active) {
                    event.run();
                }
            }
        });
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    // ---------------------------------------------------------------- seed

    /** Reads the JSON seed from the class path; no seed means an empty tree. */
    private static Object loadSeed() {
        InputStream in = LocalTree.class.getResourceAsStream(SEED_RESOURCE);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return fromJson(new JSONObject(new String(bytes.toByteArray(), "UTF-8")));
        } catch (IOException e) {
            throw new DatabaseException("Could not read " + SEED_RESOURCE, e);
        } catch (JSONException e) {
            throw new DatabaseException("Could not parse " + SEED_RESOURCE, e);
        }
    }

    private static Object fromJson(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new HashMap<String, Object>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = fromJson(object.get(key));
                if (value != null) {
                    map.put(key, value);
                }
            }
            return map.isEmpty() ? null : map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            Map<String, Object> map = new HashMap<String, Object>();
            for (int i = 0; i < array.length(); i++) {
                Object value = fromJson(array.get(i));
                if (value != null) {
                    map.put(String.valueOf(i), value);
                }
            }
            return map.isEmpty() ? null : map;
        }
        if (json == JSONObject.NULL) {
            return null;
        }
        return ValueMapper.toPlain(json);
    }
}
