/*
 * Delivers a logged-in flag on success, or an error code and message.
 */
package com.melmeza.sdk_android.Callbacks;

public interface InitSdkCallback {
    void onSuccess(Boolean isLoggedIn);
    void onError(Integer errCode, String errMessage);
}
