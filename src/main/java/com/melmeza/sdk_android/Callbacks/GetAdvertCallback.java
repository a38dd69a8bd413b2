package com.melmeza.sdk_android.Callbacks;

/**
 * Receives the advertising id, or "" when there is none.
 */
public interface GetAdvertCallback {
    void onComplete(String advertId);
}
