/*
 * Sends raw byte bodies by POST through one shared instance, whose two default headers declare the
 * body and the expected reply as octet streams. post merges those defaults into the request
 * headers, wraps the caller's callback as a request callback and hands the request to a new
 * HttpTask, which later returns the response through that callback.
 */
package com.melmeza.sdk_android.Network;

import android.util.Log;

import java.util.HashMap;

public class ByteAPI {

    private static ByteAPI ourInstance = new ByteAPI();

    public static ByteAPI getInstance() {
        return ourInstance;
    }

    public interface ByteCallback {
        void onResponse(HttpResponse response);
    }

    private HashMap<String, String> defaultHeaders;
    private ByteAPI () {
        defaultHeaders = new HashMap<String, String>();
        defaultHeaders.put("Content-Type", "application/octet-stream");
        defaultHeaders.put("Accept", "application/octet-stream");
    }

    public void post(String url, byte[] postData, HashMap<String, String> headers, final ByteCallback callback) {
        HttpRequest request = new HttpRequest(HttpRequest.Method.POST, url);
        // With null headers the shared default map itself is used; otherwise the caller's map is
        // changed in place, and any Content-Type or Accept it held is replaced by the default
        // value.
        if(headers == null) {headers = defaultHeaders;}
        else {headers.putAll(defaultHeaders);}

        Log.d("PvHttpTask", "+OK - post. headers: " + headers);

        request.setHeaders(headers);
        request.setCallback(callbackForByteCallback(callback));
        request.setPostData(postData);
        new HttpTask().execute(request);
    }

    private HttpRequest.RequestCallback callbackForByteCallback(final ByteCallback byteCallback) {
        return new HttpRequest.RequestCallback() {
            @Override
            public void onResponse(HttpResponse response) {
                byteCallback.onResponse(response);
            }
        };
    }
}
