// Stand-in for the Firebase SDK: a small in-memory replacement used by this project's builds and tests.
package com.google.firebase.storage;

/** Told, on the main thread, how far an upload has got. */
public interface OnProgressListener<ProgressT> {

    void onProgress(ProgressT snapshot);
}
