package com.melmeza.sdk_android.Callbacks;

/**
 * Receives the user's token once the popup or page has finished; empty or null when none was
 * posted.
 */
public interface ShowFragmentCallback {
    void onComplete(String userToken);
}
