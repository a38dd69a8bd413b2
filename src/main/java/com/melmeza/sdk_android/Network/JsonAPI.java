/*
 * Sends GET and JSON POST requests through one shared instance whose default headers declare and
 * ask for JSON. Both methods merge the defaults into the given headers, wrap the caller's callback
 * and start a new HttpTask. The callback receives the raw HttpResponse; no JSON is parsed from the
 * reply here.
 */
package com.melmeza.sdk_android.Network;

import android.util.Log;

import java.util.HashMap;

import org.json.JSONObject;

public class JsonAPI {

    private static JsonAPI ourInstance = new JsonAPI();

    public static JsonAPI getInstance() {
        return ourInstance;
    }

    public interface JsonCallback {
        void onResponse(HttpResponse response);
    }

    private HashMap<String, String> defaultHeaders;

    private JsonAPI () {
        defaultHeaders = new HashMap<String, String>();
        defaultHeaders.put("Content-Type", "application/json");
        defaultHeaders.put("Accept", "application/json");
    }

    public void get(String url, HashMap<String, String> headers, final JsonCallback callback) {
        HttpRequest request = new HttpRequest(HttpRequest.Method.GET, url);
        // With null headers the shared default map is used as is; a given map is modified in
        // place, and its Content-Type and Accept are overwritten by the JSON defaults.
        if(headers == null) {headers = defaultHeaders;}
        else {headers.putAll(defaultHeaders);}

        Log.d("PvHttpTask", "+OK - get. headers: " + headers);

        request.setHeaders(headers);
        request.setCallback(callbackForJsonCallback(callback));
        new HttpTask().execute(request);
    }

    public void post(String url, JSONObject jsonObject, HashMap<String, String> headers, final JsonCallback callback) {

        HttpRequest request = new HttpRequest(HttpRequest.Method.POST, url);

        if(headers == null) {headers = defaultHeaders;}
        else {headers.putAll(defaultHeaders);}

        Log.d("PvHttpTask", "+OK - post. headers: " + headers);

        request.setHeaders(headers);
        request.setCallback(callbackForJsonCallback(callback));
        // A null object sends a POST with no body, since HttpTask opens an output stream only when
        // post data is set; the object's text is encoded with the platform default charset.
        if(jsonObject!=null) {
            request.setPostData(jsonObject.toString().getBytes());
        }
        new HttpTask().execute(request);
    }


    private HttpRequest.RequestCallback callbackForJsonCallback(final JsonCallback jsonCallback) {
        return new HttpRequest.RequestCallback() {
            @Override
            public void onResponse(HttpResponse response) {
                jsonCallback.onResponse(response);
            }
        };
    }
}
