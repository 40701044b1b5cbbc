package request;

/**
 * Receives a queued request's progress on the main thread: onStart, then onSucceed or onFailed,
 * then onFinish, each with the what given to RequestQueue.add.
 */
public interface ResponseListener<T> {
    void onStart(int what);

    void onSucceed(int what, Response<T> response);

    void onFailed(int what, Response<T> response);

    void onFinish(int what);
}
