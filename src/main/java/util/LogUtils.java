package util;

import android.util.Log;

import com.talvorix.paysdk.h5.base.PayWebActivity;

/**
 * Debug logging, under the SDK's tag unless another is given.
 */
public class LogUtils {

    public static void log(String msg) {
        logWithTag(PayWebActivity.logTag, msg);
    }

    public static void logWithTag(String tag, String msg) {
        Log.d(tag, msg);
    }
}
