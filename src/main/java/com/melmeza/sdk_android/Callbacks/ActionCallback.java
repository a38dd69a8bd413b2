/*
 * Reports whether an action succeeded or failed, with no result data.
 */
package com.melmeza.sdk_android.Callbacks;

public interface ActionCallback {
    void onSuccess();
    void onError();
}
