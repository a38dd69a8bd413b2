package com.melmeza.sdk_android.Callbacks;

/**
 * Receives the user's data once the fragment has finished.
 */
public interface ShowFragmentCallback {
    void onComplete(String userData);
}
