package com.melmeza.sdk_android.Callbacks;

/**
 * A non-empty errMessage marks a failure; the data is then "" or null and must not be read.
 */
public interface ServiceCallback {
    void onComplete(String errMessage, String data);
}
