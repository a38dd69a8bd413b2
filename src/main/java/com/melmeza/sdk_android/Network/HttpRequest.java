/*
 * Bundles what one HTTP call needs. The constructor fixes the method and URL, and the headers,
 * body bytes and result callback are attached afterward through setters. Each of those three stays
 * null until its setter runs, so a plain GET can be built from the constructor alone.
 */
package com.melmeza.sdk_android.Network;

import java.util.HashMap;

/**
 * One request for HttpTask: method, url, headers, optional body and the callback that gets the
 * response.
 */
public class HttpRequest {

    public enum Method {
        GET, POST
    }

    /**
     * Receives the HttpResponse for this request; HttpResponse keeps a callback field of this same
     * type.
     */
    public interface RequestCallback {
        void onResponse(HttpResponse response);
    }

    private Method method;
    private String url;
    private HashMap<String, String> headers;
    private byte[] postData;
    private RequestCallback callback;

    public HttpRequest(Method method, String url) {
        this.method = method;
        this.url = url;
    }

    public String getURL() {
        return url;
    }

    public Method getMethod() {
        return method;
    }

    // The name HttpURLConnection.setRequestMethod takes, e.g. "POST".
    public String getMethodString() {
        return method.name();
    }

    public HashMap<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(HashMap<String, String> headers) {
        this.headers = headers;
    }

    public byte[] getPostData() {
        return postData;
    }

    public void setPostData(byte[] postData) {
        this.postData = postData;
    }

    public RequestCallback getCallback() {
        return callback;
    }

    public void setCallback(RequestCallback callback) {
        this.callback = callback;
    }
}
