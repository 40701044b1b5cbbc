package util;

import android.content.Context;
import android.os.Build;

import java.io.File;

/**
 * Tells whether the device is rooted, where payments are not safe.
 */
public class EnvironmentChecker {
    private static final String[] SU_FOLDERS = {
            "/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/vendor/bin/", "/su/bin/"
    };

    public static boolean isUnsafe(Context context) {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String folder : SU_FOLDERS) {
            if (new File(folder + "su").exists()) {
                return true;
            }
        }
        return false;
    }
}
