/*
 * Builds the path for a new recording under external storage, in the folder named CACHE_NAME plus
 * the device name, and creates that folder if needed; the file itself is not created.
 */
package com.melsatra.viewsdk;

import android.os.Environment;

import com.melsatra.configuration.DongConfiguration;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SDOperation {
    /** A new .avi path on external storage, or null when it is not mounted. */
    public static String recordAccess(String deviceName) throws IOException {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        File dir = new File(Environment.getExternalStorageDirectory(), DongConfiguration.CACHE_NAME + deviceName);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot make " + dir);
        }
        // Local time to the millisecond; Locale.US keeps the digits ASCII.
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return new File(dir, name + ".avi").getPath();
    }
}
