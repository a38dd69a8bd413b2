/*
 * Fetches app settings with a GET to the configured settings URL, with the status string appended
 * to it, and passes the raw response body to the callback on status 200.
 */
package com.melmeza.sdk_android.Services;

import android.util.Log;

import com.melmeza.sdk_android.Callbacks.ServiceCallback;
import com.melmeza.sdk_android.Config.Config;
import com.melmeza.sdk_android.Network.HttpResponse;
import com.melmeza.sdk_android.Network.JsonAPI;

public class AppSettingsService {

    private static final AppSettingsService ourInstance = new AppSettingsService();

    public static AppSettingsService getInstance() {
        return ourInstance;
    }

    private AppSettingsService() {}

    public static void getSettings(String appStatus, final ServiceCallback callback) {
        // appStatus is appended with no separator, so the configured URL must already end with the
        // delimiter the server expects before the status value.
        String url = Config.getStringBy("appSettingsUrl") + appStatus;
        Log.d("PvAppSettingsService", "+OK - getSettings. url: " + url);

        // Plain GET with no headers, so the request carries no authorization.
        JsonAPI.getInstance().get(url, null, new JsonAPI.JsonCallback() {
            @Override
            public void onResponse(HttpResponse response) {
                if (response.getResponseCode() == 200) {
                    Log.d("PvAppSettingsService", "+OK - getSettings.onResponse. success result: " + response.getStringResponse());
                    // The body is passed on as an unparsed string; callers parse it themselves.
                    callback.onComplete("", response.getStringResponse());
                } else {
                    Log.d("PvAppSettingsService", "+ERR - getSettings.onResponse. Can't request settings. result: " + response.getStringResponse());
                    callback.onComplete("Can't request settings", "");
                }
            }
        });
    }
}
