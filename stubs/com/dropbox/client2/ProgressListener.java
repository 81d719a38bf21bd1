// Stand-in for the Dropbox Core SDK v1 (com.dropbox.client2), which no registry serves: the
// progress callback of transfers, as the project's Dropbox tasks use it.
package com.dropbox.client2;

public abstract class ProgressListener {

    /** Bytes done of the total of the current transfer. */
    public abstract void onProgress(long bytes, long total);

    /** Least time in milliseconds between two onProgress calls. */
    public long progressInterval() {
        return 500;
    }
}
