package com.melmeza.sdk_android.UnityBridge;

/**
 * Implemented on Unity's side; OnComplete ends every call into Core.Sdk.
 */
public interface UnityEngineCallback {
    void OnComplete();
}
