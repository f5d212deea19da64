/*
 * Static, non-instantiable check that external storage state equals MEDIA_MOUNTED, so read-only
 * mounts count as not writable.
 */
package com.pelridex.soundaryalahari;

import android.os.Environment;

final class StorageHelper {

    private StorageHelper() {
    }

    /** External storage is mounted and writable. */
    static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
