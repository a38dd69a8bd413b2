package com.melmeza.sdk_android.Callbacks;

/**
 * Receives the advert text once it is available.
 */
public interface GetAdvertCallback {
    void onComplete(String ad);
}
