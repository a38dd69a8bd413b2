/*
 * Keeps SDK values as strings in one private SharedPreferences file, accessed through static
 * methods. initStorage must run first, and Sdk.initSdk calls it at its start. Before that, save
 * and remove silently do nothing and get returns an empty string. A missing key also reads as an
 * empty string, which Sdk treats as "not set".
 */
package com.melmeza.sdk_android.Core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class SdkStorage {
    private static SdkStorage INSTANCE = new SdkStorage();
    private static SharedPreferences persistentStorage;
    private static SharedPreferences.Editor editor;
    private static String PREF_NAME = "melmeza_sdk_preferences";

    private SdkStorage() {
    }

    public static SdkStorage getInstance() {
        return INSTANCE;
    }

    public static void initStorage(Activity activity) {
        Log.d("PvSdkStorage", "+OK - initStorage");
        // Calling this again replaces both the preferences handle and the shared editor with fresh
        // ones.
        persistentStorage = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = persistentStorage.edit();
    }

    public static void save(String key, String value) {
        Log.d("PvSdkStorage", "+OK - save. key: " + key);
        if (editor == null) {
            Log.d("PvSdkStorage", "+ERR - save. SdkStorage is not initialized.");
            return;
        }

        editor.putString(key, value);
        // commit writes synchronously on the calling thread, so a following get sees the value;
        // its boolean result is not checked.
        editor.commit();
    }

    public static void remove(String key) {
        Log.d("PvSdkStorage", "+OK - remove. key: " + key);
        if (editor == null) {
            Log.d("PvSdkStorage", "+ERR - remove. SdkStorage is not initialized.");
            return;
        }

        editor.remove(key);
        editor.commit();
    }

    public static String get(String key) {
        Log.d("PvSdkStorage", "+OK - get. key: " + key);
        if (persistentStorage == null) {
            Log.d("PvSdkStorage", "+ERR - get. SdkStorage is not initialized.");
            return "";
        }


        return persistentStorage.getString(key, "");
    }
}
