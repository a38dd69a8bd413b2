/*
 * Posts the device's advertising id, OS name and version, and the API key as a JSON object to the
 * configured adverts URL, and reports only success or failure through the callback.
 */
package com.melmeza.sdk_android.Services;

import android.os.Build;
import android.util.Log;

import com.melmeza.sdk_android.Callbacks.ServiceCallback;
import com.melmeza.sdk_android.Config.Config;
import com.melmeza.sdk_android.Network.HttpResponse;
import com.melmeza.sdk_android.Network.JsonAPI;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AdvertsService {

    private static final AdvertsService ourInstance = new AdvertsService();

    public static AdvertsService getInstance() {
        return ourInstance;
    }

    private AdvertsService() {}

    /**
     * Posts the saved advertising id and the Android version with the API key.
     */
    public static void saveAdverts(final ServiceCallback callback) {
        String url = Config.getStringBy("saveAdvertsUrl");
        Log.d("PvAdvertsService", "+OK - saveAdverts. url: " + url);

        Map<String, String> jsonMap = new HashMap<>();
        jsonMap.put("advert_id", Config.getStringBy("advertId"));
        jsonMap.put("os_type", "Android");
        jsonMap.put("os_version", Build.VERSION.RELEASE);
        jsonMap.put("api_key", Config.getStringBy("apiKey"));

        // No extra headers are sent; the JSON object is built from the map, so each key becomes
        // one string field.
        JsonAPI.getInstance().post(url, new JSONObject(jsonMap), null, new JsonAPI.JsonCallback() {
            @Override
            public void onResponse(HttpResponse response) {
                // Only status 200 counts as success; any other code, including other 2xx codes, is
                // reported as an error.
                if (response.getResponseCode() == 200) {
                    Log.d("PvAdvertsService", "+OK - saveAdverts.onResponse. success result: " + response.getStringResponse());
                    // Success carries no data, so callers can only test whether the error string
                    // is empty.
                    callback.onComplete("", "");
                } else {
                    Log.d("PvAdvertsService", "+ERR - saveAdverts.onResponse. Can't send adverts data. result: " + response.getStringResponse());
                    callback.onComplete("Can't send adverts data", "");
                }
            }
        });
    }
}
