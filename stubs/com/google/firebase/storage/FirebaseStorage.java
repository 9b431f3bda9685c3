// Stand-in for the Firebase SDK: a small in-memory replacement used by this project's builds and tests.
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;

/**
 * File storage kept in a local folder, java.io.tmpdir/firebase-storage. Download URLs are file://
 * URIs of the stored files.
 */
public class FirebaseStorage {

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    /** The root of the storage. */
    public StorageReference getReference() {
        return new StorageReference("");
    }

    /** The reference of a download URL handed out by getDownloadUrl(). */
    public StorageReference getReferenceFromUrl(String fullUrl) {
        Uri uri = Uri.parse(fullUrl);
        String root = StorageReference.rootFolder().getAbsolutePath() + File.separator;
        String file = uri.getPath();
        if (!"file".equals(uri.getScheme()) || file == null || !file.startsWith(root)) {
            throw new IllegalArgumentException("Not a URL of this storage: " + fullUrl);
        }
        return getReference().child(file.substring(root.length()));
    }
}
