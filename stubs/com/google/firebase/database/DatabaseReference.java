// Stand-in for the Firebase SDK: a small in-memory replacement used by this project's builds and tests.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** A location in the in-memory tree. Writes apply at once; listeners hear of them on the main looper. */
public class DatabaseReference extends Query {

    /** Push keys use these 64 characters, which are in ASCII order, so keys sort as they were made. */
    private static final String PUSH_CHARS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random random = new Random();
    private static long lastPushTime;
    private static long pushesInLastTime;

    DatabaseReference(List<String> path) {
        super(path, null, false, null, 0);
    }

    /** The child at a relative path; the path may hold several keys separated by '/'. */
    public DatabaseReference child(String pathString) {
        if (pathString == null) {
            throw new IllegalArgumentException("Can't pass null for argument 'pathString' in child()");
        }
        List<String> childPath = new ArrayList<String>(path);
        childPath.addAll(split(pathString));
        return new DatabaseReference(childPath);
    }

    /** A child with a new unique key; keys made later sort after keys made earlier. */
    public DatabaseReference push() {
        return child(nextPushKey());
    }

    /** The last key of the path, or null at the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /**
     * Writes a POJO (through its getters and public fields), a map or a plain value here,
     * replacing what was there; null removes the location.
     */
    public Task<Void> setValue(Object value) {
        LocalTree.set(path, ValueMapper.toPlain(value));
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** Runs the handler on the current data and writes its result before any other write; onComplete comes on the main looper. */
    public void runTransaction(final Transaction.Handler handler) {
        final Transaction.Result result;
        synchronized (LocalTree.class) {
            result = handler.doTransaction(new MutableData(LocalTree.get(path)));
            if (result.success) {
                LocalTree.set(path, result.value);
            }
        }
        final DataSnapshot snapshot = new DataSnapshot(path, LocalTree.get(path), false);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.onComplete(null, result.success, snapshot);
            }
        });
    }

    /** There is no connection to lose here, so what is asked of the result never happens. */
    public OnDisconnect onDisconnect() {
        return new OnDisconnect();
    }

    @Override
    public String toString() {
        return "DatabaseReference(/" + String.join("/", path) + ")";
    }

    static List<String> split(String pathString) {
        List<String> keys = new ArrayList<String>();
        for (String key : pathString.split("/")) {
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys;
    }

    /** 8 characters of milliseconds, 4 of a counter within the same millisecond, 8 random. */
    private static synchronized String nextPushKey() {
        long now = System.currentTimeMillis();
        if (now <= lastPushTime) {
            now = lastPushTime;
            pushesInLastTime++;
        } else {
            lastPushTime = now;
            pushesInLastTime = 0;
        }
        StringBuilder key = new StringBuilder();
        appendDigits(key, now, 8);
        appendDigits(key, pushesInLastTime, 4);
        for (int i = 0; i < 8; i++) {
            key.append(PUSH_CHARS.charAt(random.nextInt(PUSH_CHARS.length())));
        }
        return key.toString();
    }

    private static void appendDigits(StringBuilder out, long value, int digits) {
        for (int i = digits - 1; i >= 0; i--) {
            out.append(PUSH_CHARS.charAt((int) ((value >>> (6 * i)) & 63)));
        }
    }
}
