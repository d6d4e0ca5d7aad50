/*
 * Decides from the external storage state alone whether a download or delete may start.
 */
package com.teldarel.anashed_mshary;

import android.os.Environment;

/**
 * Downloaded tracks live on external storage, so downloads and deletes are allowed only while it
 * is mounted writable.
 */
public final class AutoDownloadPolicy {
    private AutoDownloadPolicy() {
    }

    public static boolean isAllowed() {
        // A read-only mount reports another state, so it gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
