/*
 * Refreshes a token by posting an empty request to the configured refresh URL, with the current
 * token as a Bearer authorization header, and passes the response body to the callback.
 */
package com.melmeza.sdk_android.Services;

import android.util.Log;

import com.melmeza.sdk_android.Callbacks.ServiceCallback;
import com.melmeza.sdk_android.Config.Config;
import com.melmeza.sdk_android.Network.HttpResponse;
import com.melmeza.sdk_android.Network.JsonAPI;

import java.util.HashMap;

public class EmailAuthService {

    private static final EmailAuthService ourInstance = new EmailAuthService();

    public static EmailAuthService getInstance() {
        return ourInstance;
    }

    private EmailAuthService() {}

    public static void refresh(String token, final ServiceCallback callback) {
        String url = Config.getStringBy("tokenRefreshUrl");
        Log.d("PvDeviceAuthService", "+OK - refresh. url: " + url);

        HashMap<String, String> headers = new HashMap<>();
        // The token goes only in the header; the POST carries no body.
        headers.put("Authorization", "Bearer " + token);

        JsonAPI.getInstance().post(url, null, headers, new JsonAPI.JsonCallback() {
            @Override
            public void onResponse(HttpResponse response) {
                if (response.getResponseCode() == 200) {
                    Log.d("PvDeviceAuthService", "+OK - refresh.onResponse. success result: " + response.getStringResponse());
                    // On success the error string is empty and the data is the unparsed response
                    // body.
                    callback.onComplete("", response.getStringResponse());
                } else {
                    Log.d("PvDeviceAuthService", "+ERR - refresh.onResponse. Can't refresh token. result: " + response.getStringResponse());
                    // On failure the response body is still passed as data, so callers can inspect
                    // the server's error reply.
                    callback.onComplete("Can't refresh token", response.getStringResponse());
                }
            }
        });
    }
}
