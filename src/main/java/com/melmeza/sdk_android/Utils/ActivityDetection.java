package com.melmeza.sdk_android.Utils;

import android.app.ActivityManager;

public class ActivityDetection {

    /**
     * True while this app's process is in the foreground.
     */
    public static boolean isUserAlive() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}
