package com.mivorio.dev331365.app807481;

import android.os.Environment;

public class StorageUtils {
    /** Whether external storage, where downloads go, is mounted for writing. */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
