package util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import network.RequestMethod;
import request.Request;

/**
 * Completes a request once all its parameters are in: a GET carries them in its query string, a
 * POST with no body of its own sends them as a form.
 */
public class RequestHelper {

    public static void prepare(String url, Request<?> request, RequestMethod method) {
        String form = encode(request.getParams());
        if (method == RequestMethod.GET) {
            request.setUrl(url + "?" + form);
        } else if (request.getBody() == null) {
            request.setBody(form, "application/x-www-form-urlencoded");
        }
    }

    private static String encode(Map<String, String> params) {
        StringBuilder form = new StringBuilder();
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(param.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return form.toString();
    }
}
