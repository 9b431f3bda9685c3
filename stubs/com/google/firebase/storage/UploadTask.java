// Stand-in for the Firebase SDK: a small in-memory replacement used by this project's builds and tests.
package com.google.firebase.storage;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Copies one file into the storage folder. The copy starts on the main looper after putFile
 * returns, so the listeners chained onto putFile(...) are all in place by then. Progress is
 * reported once per chunk, then the success or failure listeners run, all on the main thread.
 */
public class UploadTask extends Task<UploadTask.TaskSnapshot> {

    private static final int CHUNK_SIZE = 16 * 1024;

    private final TaskCompletionSource<TaskSnapshot> source = new TaskCompletionSource<TaskSnapshot>();
    private final Task<TaskSnapshot> task = source.getTask();
    private final List<OnProgressListener<? super TaskSnapshot>> progressListeners =
            new ArrayList<OnProgressListener<? super TaskSnapshot>>();

    UploadTask(final StorageReference target, final Uri file) {
        // The whole copy then runs on the main thread itself. Firebase's UploadTask instead
        // uploads on background threads and only delivers its callbacks to the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                upload(target, file);
            }
        });
    }

    /** How far an upload has got; once done, also the result of the task. */
    public static class TaskSnapshot {

        private final long bytesTransferred;
        private final long totalByteCount;
        private final StorageMetadata metadata;

        TaskSnapshot(long bytesTransferred, long totalByteCount, StorageMetadata metadata) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
            this.metadata = metadata;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }

        public StorageMetadata getMetadata() {
            return metadata;
        }
    }

    /**
     * There is only this one form. Firebase also offers overloads that take an Executor or an
     * Activity.
     */
    public UploadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        progressListeners.add(listener);
        return this;
    }

    // ---------------------------------------------------------------- the copy

    private void upload(StorageReference target, Uri uri) {
        byte[] data;
        File file = target.file();
        try {
            data = readAll(uri);
            File folder = file.getParentFile();
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Could not create folder " + folder);
            }
        } catch (IOException | SecurityException e) {
            source.setException(e);
            return;
        }
        StorageMetadata metadata = new StorageMetadata(target);
        TaskSnapshot snapshot;
        int done = 0;
        try (OutputStream out = new FileOutputStream(file)) {
            do {
                int length = Math.min(CHUNK_SIZE, data.length - done);
                out.write(data, done, length);
                done += length;
                snapshot = new TaskSnapshot(done, data.length, metadata);
                for (OnProgressListener<? super TaskSnapshot> listener
                        : new ArrayList<OnProgressListener<? super TaskSnapshot>>(progressListeners)) {
                    listener.onProgress(snapshot);
                }
            } while (done < data.length);
        } catch (IOException e) {
            source.setException(e);
            return;
        }
        source.setResult(snapshot);
    }

    private static byte[] readAll(Uri uri) throws IOException {
        InputStream in = open(uri);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[CHUNK_SIZE];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }

    private static InputStream open(Uri uri) throws IOException {
        if (uri == null) {
            throw new FileNotFoundException("No file to upload");
        }
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return new FileInputStream(uri.getPath());
        }
        ContentResolver resolver = contentResolver();
        InputStream in = resolver == null ? null : resolver.openInputStream(uri);
        if (in == null) {
            throw new FileNotFoundException("Cannot open " + uri);
        }
        return in;
    }

    /** The running Application's ContentResolver; the stand-in is given no Context of its own. */
    private static ContentResolver contentResolver() {
        try {
            Object application = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return application == null ? null : ((Context) application).getContentResolver();
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- Task, passed on to the real one

    @Override
    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(listener);
        return this;
    }

    @Override
    public UploadTask addOnSuccessListener(Executor executor, OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public UploadTask addOnSuccessListener(Activity activity, OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public UploadTask addOnFailureListener(OnFailureListener listener) {
        task.addOnFailureListener(listener);
        return this;
    }

    @Override
    public UploadTask addOnFailureListener(Executor executor, OnFailureListener listener) {
        task.addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public UploadTask addOnFailureListener(Activity activity, OnFailureListener listener) {
        task.addOnFailureListener(activity, listener);
        return this;
    }

    @Override
    public boolean isComplete() {
        return task.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return task.isSuccessful();
    }

    @Override
    public boolean isCanceled() {
        // Nothing in this stub ever cancels the task, so this stays false. Firebase's UploadTask
        // offers cancel(), pause() and resume(), which this stub does not have.
        return task.isCanceled();
    }

    @Override
    public TaskSnapshot getResult() {
        return task.getResult();
    }

    @Override
    public <X extends Throwable> TaskSnapshot getResult(Class<X> exceptionType) throws X {
        return task.getResult(exceptionType);
    }

    @Override
    public Exception getException() {
        return task.getException();
    }
}
