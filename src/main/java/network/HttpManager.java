package network;

import android.content.Context;
import android.os.Handler;

import request.Request;
import request.RequestQueue;

/**
 * Creates request queues and requests. init must run before newRequestQueue, so that the queues
 * deliver their results on the main thread.
 */
public class HttpManager {
    private static Handler mainHandler;

    public static void init(Context context) {
        if (mainHandler == null) {
            mainHandler = new Handler(context.getMainLooper());
        }
    }

    public static RequestQueue newRequestQueue() {
        return new RequestQueue(mainHandler);
    }

    public static Request<String> createStringRequest(String url, RequestMethod method) {
        return new Request<>(url, method, body -> body);
    }
}
