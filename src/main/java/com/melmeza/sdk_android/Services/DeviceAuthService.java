/*
 * Logs a device in by posting its id and the API key as JSON to the configured device-login URL,
 * and passes the raw response body to the callback when the status is 200.
 */
package com.melmeza.sdk_android.Services;

import android.util.Log;

import com.melmeza.sdk_android.Callbacks.ServiceCallback;
import com.melmeza.sdk_android.Config.Config;
import com.melmeza.sdk_android.Network.HttpResponse;
import com.melmeza.sdk_android.Network.JsonAPI;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DeviceAuthService {

    private static final DeviceAuthService ourInstance = new DeviceAuthService();

    public static DeviceAuthService getInstance() {
        return ourInstance;
    }

    private DeviceAuthService() {}

    public static void login(String deviceId, final ServiceCallback callback) {
        String url = Config.getStringBy("deviceLoginUrl");
        Log.d("PvDeviceAuthService", "+OK - login. url: " + url);

        // The request body is a JSON object with exactly the device_id and api_key fields.
        Map<String, String> jsonMap = new HashMap<>();
        jsonMap.put("device_id", deviceId);
        jsonMap.put("api_key", Config.getStringBy("apiKey"));

        JsonAPI.getInstance().post(url, new JSONObject(jsonMap), null, new JsonAPI.JsonCallback() {
            @Override
            public void onResponse(HttpResponse response) {
                if (response.getResponseCode() == 200) {
                    Log.d("PvDeviceAuthService", "+OK - login.onResponse. success result: " + response.getStringResponse());
                    // The body is passed on unparsed; callers extract whatever token or data it
                    // contains.
                    callback.onComplete("", response.getStringResponse());
                } else {
                    Log.d("PvDeviceAuthService", "+ERR - login.onResponse. Can't login. result: " + response.getStringResponse());
                    // Any non-200 status gives a non-empty error string and empty data, so callers
                    // should test the error string for emptiness rather than its text.
                    callback.onComplete("Can't request settings", "");
                }
            }
        });
    }
}
