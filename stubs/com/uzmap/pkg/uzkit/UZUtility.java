// Stand-in for the hybrid-app engine, which no registry serves: its storage helper.
package com.uzmap.pkg.uzkit;

import android.os.Environment;

public class UZUtility {

    /**
     * The device's external storage folder, ending with '/'.
     */
    public static String getExternaStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    }
}
