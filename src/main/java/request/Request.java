package request;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import network.RequestMethod;

/**
 * An HTTP request: its address, parameters and body, and how its reply text becomes a T.
 * RequestHelper.prepare puts the parameters into the address or the body before it is queued.
 */
public class Request<T> {
    private String url;
    private final RequestMethod method;
    private final Function<String, T> parser;
    private final Map<String, String> params = new LinkedHashMap<>();
    private String body;
    private String contentType;
    private volatile boolean cancelled;

    public Request(String url, RequestMethod method, Function<String, T> parser) {
        this.url = url;
        this.method = method;
        this.parser = parser;
    }

    /**
     * A null value is sent as an empty one.
     */
    public Request<T> add(String key, String value) {
        params.put(key, value == null ? "" : value);
        return this;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public RequestMethod getMethod() {
        return method;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public String getBody() {
        return body;
    }

    public String getContentType() {
        return contentType;
    }

    public void setBody(String body, String contentType) {
        this.body = body;
        this.contentType = contentType;
    }

    T parse(String text) {
        return parser.apply(text);
    }
}
