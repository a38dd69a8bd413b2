/*
 * Delivers an error text with container bytes; MainLoop treats a non-empty text or null bytes as
 * failure.
 */
package com.melmeza.sdk_android.Callbacks;

public interface PingServiceCallback {
    void onComplete(String errMessage, byte[] container);
}
