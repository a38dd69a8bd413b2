/*
 * Holds the SDK's configuration in one static Bundle that every caller shares. initConfig stores
 * the built-in URL and storage-key constants, and saveSettings parses the JSON settings text and
 * stores service URLs, timings, page URLs and container-format fields under fixed keys. Other
 * code, such as MainLoop, reads these back by key through getStringBy and getIntBy. A key must be
 * stored before it is read, because the Bundle gives a null string or a zero int for a key it does
 * not hold.
 */
package com.melmeza.sdk_android.Config;

import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Config {
    
    /**
     * All state and methods are static, so callers work through the static methods rather than
     * through this instance.
     */
    private static final Config ourInstance = new Config();
    
    public static Config getInstance() {
        return ourInstance;
    }
    
    private Config() {
    }
    
    /**
     * Returns whatever initConfig, saveSettings or saveString last stored under k;
     * Bundle.getString gives null for a key never stored.
     */
    public static String getStringBy(String k) {
        return dictionary.getString(k);
    }
    
    /**
     * Bundle.getInt gives 0 for a missing key, so reading pingInterval before saveSettings has
     * succeeded yields 0 rather than an error.
     */
    public static Integer getIntBy(String k) {
        return dictionary.getInt(k);
    }
    
    /**
     * Overwrites any earlier value under the same key, including values written by initConfig or
     * saveSettings.
     */
    public static void saveInt(String k, Integer v) {
        dictionary.putInt(k, v);
    }
    
    public static void saveString(String k, String v) {
        dictionary.putString(k, v);
    }
    
    //********** local data ********//
    private static Bundle dictionary = new Bundle();
    
    // pluginId identifies the plugin
    private static Integer pluginId = 1;
    // url to know if we need to close the webview
    private static String closeWebviewUrl = "https://closewebview.sdk-vendor.example";
    
    // url from where we can request app's settings
    private static String appSettingsUrl = "https://settings-prod.sdk-vendor.example/?token=";
    
    // local storage key to store app's settings in local storage
    private static String storageAppSettings = "MelmezaSdk_appSettings";
    // local storage key to store user token in local storage
    private static String storageUserToken = "MelmezaSdk_userToken";
    // local storage key to store user's data in local storage
    private static String storageUserData = "MelmezaSdk_userData";
    // local storage key to store whether logout was pressed
    private static String storageIsLogoutPressed = "MelmezaSdk_isLogoutPressed";
    // local storage key to store whether the user is logged in
    private static String storageUserIsLoggedIn = "MelmezaSdk_isLoggedIn";
    
    
    //********** local data ********//
    
    public static boolean saveSettings(String settings) {
        Log.d("PvConnect", "+OK - saveSettings. data: " + settings);
        
        // Expects an object holding "sdk" and "services" objects, with "container_format" inside
        // "sdk"; a missing key or a value of the wrong type throws JSONException and the method
        // returns false.
        try {
            JSONObject cfgObj = new JSONObject(settings);
            
            JSONObject sdkKey = cfgObj.getJSONObject("sdk");
            JSONObject servicesKey = cfgObj.getJSONObject("services");
            JSONObject usdKey = sdkKey.getJSONObject("container_format");
            
            // Keys are copied one at a time, so if a later read throws, the values already put
            // here stay stored even though the method returns false.
            dictionary.putString("tokenRefreshUrl", servicesKey.getString("refresh_token"));
            dictionary.putString("deviceLoginUrl", servicesKey.getString("login_device_sdk"));
            dictionary.putString("pingServiceUrl", servicesKey.getString("ping"));
            // Kept in seconds; MainLoop multiplies it by 1000 for its tick delay, so 30 becomes
            // 30000 ms.
            dictionary.putInt("pingInterval", sdkKey.getInt("ping_interval_seconds"));
            dictionary.putString("sendSdkTimeUrl", servicesKey.getString("sdk_send_time"));
            // Number of successful pings MainLoop makes before each time send, after it gets a
            // fresh container.
            dictionary.putInt("sendSdkFrq", sdkKey.getInt("send_time_frq"));
            dictionary.putString("saveAdvertsUrl", servicesKey.getString("save_adverts"));
            
            dictionary.putString("fakePvHost", sdkKey.getString("fake_pv_host"));
            dictionary.putInt("stopAfterIdleMin", sdkKey.getInt("stop_after_idle_min"));
            
            dictionary.putString("loginPageUrl", sdkKey.getString("login_page_url"));
            dictionary.putString("voucherShopPageUrl", sdkKey.getString("vouchershop_page_url"));
            dictionary.putString("myAccountPageUrl", sdkKey.getString("myaccount_page_url"));
            
            dictionary.putInt("usDataUserId", usdKey.getInt("user_id"));
            dictionary.putInt("usDataStartTime", usdKey.getInt("start_time"));
            dictionary.putInt("usDataTimestamp", usdKey.getInt("timestamp"));
            dictionary.putInt("usDataEarnTime", usdKey.getInt("earn_time"));
            dictionary.putInt("usDataVpTotal", usdKey.getInt("vp_total"));
            dictionary.putInt("usDataPmMul", usdKey.getInt("pm_mul"));
            dictionary.putInt("usDataPmExp", usdKey.getInt("pm_exp"));
            
            return true;
        } catch (JSONException e) {
            Log.e("PvConnect", "+ERR - saveSettings. Cannot assign data from service to variables " + e.toString());
            return false;
        }
    }
    
    /**
     * Must run before any code asks for the storage keys or closeWebviewUrl; it does not write any
     * of the keys that saveSettings fills.
     */
    public static void initConfig() {
        Log.d("PvConnect", "+OK - initConfig");
        
        // A JVM system property named appSettingsUrl, when set, replaces the built-in settings
        // URL.
        dictionary.putString("appSettingsUrl", System.getProperty("appSettingsUrl", appSettingsUrl));
        dictionary.putInt("pluginId", pluginId);
        dictionary.putString("closeWebviewUrl", closeWebviewUrl);
        dictionary.putString("isLoggedIn", closeWebviewUrl);
        
        dictionary.putString("storageAppSettings", storageAppSettings);
        dictionary.putString("storageUserToken", storageUserToken);
        dictionary.putString("storageUserData", storageUserData);
        dictionary.putString("storageIsLogoutPressed", storageIsLogoutPressed);
        dictionary.putString("storageUserIsLoggedIn", storageUserIsLoggedIn);
    }
}
