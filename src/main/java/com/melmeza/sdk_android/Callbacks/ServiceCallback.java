package com.melmeza.sdk_android.Callbacks;

/**
 * MainLoop calls isEmpty on both arguments, so neither may be null.
 */
public interface ServiceCallback {
    void onComplete(String errMessage, String userData);
}
