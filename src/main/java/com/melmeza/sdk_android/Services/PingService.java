/*
 * Exchanges binary payloads with the configured ping URL through ByteAPI. getContainer sends a
 * Bearer-authorized POST with no body and receives a byte container; sendPing posts a container
 * with no headers. Both report success only on status 200 and otherwise give a non-empty error
 * string with null bytes.
 */
package com.melmeza.sdk_android.Services;

import android.util.Log;

import com.melmeza.sdk_android.Callbacks.PingServiceCallback;
import com.melmeza.sdk_android.Config.Config;
import com.melmeza.sdk_android.Network.ByteAPI;
import com.melmeza.sdk_android.Network.HttpResponse;

import java.util.HashMap;

public class PingService {

    private static final PingService ourInstance = new PingService();

    public static PingService getInstance() {
        return ourInstance;
    }

    private PingService() {}

    /**
     * The token goes only in the Authorization header; the request body is empty.
     */
    public static void getContainer(String token, final PingServiceCallback callback) {
        String url = Config.getStringBy("pingServiceUrl");
        Log.d("PvPingService", "+OK - getContainer. url: " + url);

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + token);

        ByteAPI.getInstance().post(url, null, headers, new ByteAPI.ByteCallback() {
            @Override
            public void onResponse(HttpResponse response) {
                if (response.getResponseCode() == 200) {
                    Log.d("PvPingService", "+OK - getContainer.onResponse. success result: " + response.getByteResponse());
                    // The raw response bytes are passed on unchanged.
                    callback.onComplete("", response.getByteResponse());
                } else {
                    Log.d("PvPingService", "+ERR - getContainer.onResponse. Can't refresh token. result: " + response.getStringResponse());
                    callback.onComplete("Can't refresh token", null);
                }
            }
        });
    }

    /**
     * Posts to the same URL as getContainer but with the given bytes as the body and no
     * Authorization header.
     */
    public static void sendPing(byte[] container, final PingServiceCallback callback) {
        String url = Config.getStringBy("pingServiceUrl");
        Log.d("PvPingService", "+OK - sendPing. url: " + url);

        ByteAPI.getInstance().post(url, container, null, new ByteAPI.ByteCallback() {
            @Override
            public void onResponse(HttpResponse response) {
                if (response.getResponseCode() == 200) {
                    Log.d("PvPingService", "+OK - sendPing.onResponse. success result: " + response.getByteResponse());
                    callback.onComplete("", response.getByteResponse());
                } else {
                    Log.d("PvPingService", "+ERR - sendPing.onResponse. Can't refresh token. result: " + response.getStringResponse());
                    // Failure passes null bytes, so callers must check the error string before
                    // using the data.
                    callback.onComplete("Can't refresh token", null);
                }
            }
        });
    }
}
