// Stand-in for the Firebase SDK: a small in-memory replacement used by this project's builds and tests.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;

/** A path in the storage folder, such as "photos/users/&lt;uid&gt;/image.jpg". */
public class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    /** The reference at a relative path, which may hold several names separated by '/'. */
    public StorageReference child(String pathString) {
        StringBuilder joined = new StringBuilder(path);
        for (String name : pathString.split("/")) {
            if (name.isEmpty() || name.equals(".") || name.equals("..")) {
                continue;
            }
            if (joined.length() > 0) {
                joined.append('/');
            }
            joined.append(name);
        }
        return new StorageReference(joined.toString());
    }

    /** Copies the file (a file:// URI, or a content:// URI while an Application is running). */
    public UploadTask putFile(Uri uri) {
        return new UploadTask(this, uri);
    }

    /** A file:// URI of the stored file; fails if nothing is stored here. */
    public Task<Uri> getDownloadUrl() {
        File file = file();
        if (!file.isFile()) {
            return Tasks.forException(new IOException("Object does not exist at location."));
        }
        return Tasks.forResult(Uri.fromFile(file));
    }

    /** Removes the stored file; fails if nothing is stored here. */
    public Task<Void> delete() {
        File file = file();
        if (!file.isFile() || !file.delete()) {
            return Tasks.forException(new IOException("Object does not exist at location."));
        }
        return Tasks.forResult(null);
    }

    File file() {
        return new File(rootFolder(), path);
    }

    static File rootFolder() {
        return new File(System.getProperty("java.io.tmpdir"), "firebase-storage").getAbsoluteFile();
    }

    @Override
    public String toString() {
        return "StorageReference(" + path + ")";
    }
}
