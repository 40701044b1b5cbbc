package request;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.talvorix.paysdk.exception.NetworkException;

import network.RequestMethod;

/**
 * Runs requests on worker threads, shared by all queues, and hands their results to the listener on
 * the main thread. A cancelled request is not sent, or its result is not delivered.
 */
public class RequestQueue {
    private static final int TIMEOUT_MS = 15000;

    private static final ExecutorService WORKERS = Executors.newCachedThreadPool();

    private final Handler mainHandler;
    private final Set<Request<?>> unstarted = ConcurrentHashMap.newKeySet();
    private final Set<Request<?>> unfinished = ConcurrentHashMap.newKeySet();

    public RequestQueue(Handler mainHandler) {
        this.mainHandler = mainHandler;
    }

    public <T> void add(int what, Request<T> request, ResponseListener<T> listener) {
        unstarted.add(request);
        WORKERS.execute(() -> {
            unfinished.add(request);
            unstarted.remove(request);
            if (request.isCancelled()) {
                unfinished.remove(request);
                return;
            }
            mainHandler.post(() -> listener.onStart(what));
            Response<T> response = perform(request);
            mainHandler.post(() -> {
                unfinished.remove(request);
                if (request.isCancelled()) {
                    return;
                }
                if (response.getException() == null) {
                    listener.onSucceed(what, response);
                } else {
                    listener.onFailed(what, response);
                }
                listener.onFinish(what);
            });
        });
    }

    /**
     * Requests started and not yet delivered.
     */
    public int unfinishedCount() {
        return unfinished.size();
    }

    /**
     * Requests waiting for the worker.
     */
    public int unstartedCount() {
        return unstarted.size();
    }

    public void cancelAll() {
        for (Request<?> request : unstarted) {
            request.cancel();
        }
        for (Request<?> request : unfinished) {
            request.cancel();
        }
    }

    private static <T> Response<T> perform(Request<T> request) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(request.getMethod().name());
            if (request.getMethod() == RequestMethod.POST && request.getBody() != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", request.getContentType());
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.getBody().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                return new Response<>(null, new NetworkException("HTTP " + status + " " + connection.getResponseMessage()));
            }
            try (InputStream in = connection.getInputStream()) {
                return new Response<>(request.parse(readAll(in)), null);
            }
        } catch (IOException | RuntimeException e) {
            return new Response<>(null, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
