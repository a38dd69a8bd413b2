package com.melmeza.sdk_android.UnityBridge;

/**
 * Implemented on Unity's side; hears initSdk's error code and message while subscribed.
 */
public interface UnityErrorCallback {
    void OnError(Integer errCode, String errMessage);
}
