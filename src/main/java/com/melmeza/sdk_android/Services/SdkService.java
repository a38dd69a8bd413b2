/*
 * Posts a byte container to the configured SDK time URL with a Bearer token and passes the
 * response body, as a string, to the callback.
 */
package com.melmeza.sdk_android.Services;

import android.util.Log;

import com.melmeza.sdk_android.Callbacks.ServiceCallback;
import com.melmeza.sdk_android.Config.Config;
import com.melmeza.sdk_android.Network.ByteAPI;
import com.melmeza.sdk_android.Network.HttpResponse;

import java.util.HashMap;

public class SdkService {

    private static final SdkService ourInstance = new SdkService();

    public static SdkService getInstance() {
        return ourInstance;
    }

    private SdkService() {}

    /**
     * The container is sent as the raw request body and the token only in the Authorization
     * header.
     */
    public static void sendTime(byte[] container, String token, final ServiceCallback callback) {
        String url = Config.getStringBy("sendSdkTimeUrl");
        Log.d("PvPingService", "+OK - sendTime. url: " + url);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + token);

        ByteAPI.getInstance().post(url, container, headers, new ByteAPI.ByteCallback() {
            @Override
            public void onResponse(HttpResponse response) {
                if (response.getResponseCode() == 200) {
                    Log.d("PvPingService", "+OK - sendTime.onResponse. success result: " + response.getStringResponse());
                    // Success hands the body back as a string even though the request was binary.
                    callback.onComplete("", response.getStringResponse());
                } else {
                    Log.d("PvPingService", "+ERR - sendTime.onResponse. Can't refresh token. result: " + response.getStringResponse());
                    // Failure passes null data; UserService checks the error first, so it never
                    // reads this null.
                    callback.onComplete("Can't refresh token", null);
                }
            }
        });
    }
}
