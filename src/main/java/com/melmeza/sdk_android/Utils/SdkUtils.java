/*
 * Static helpers: the advertising id read on a background thread, an MD5 hex digest, the app's
 * label, dp/px conversion and the screen height in pixels. Only getAdvertsId is asynchronous; the
 * others return their result directly.
 */
package com.melmeza.sdk_android.Utils;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.melmeza.sdk_android.Callbacks.GetAdvertCallback;

import java.security.MessageDigest;

public class SdkUtils {

    /**
     * Reads the advertising id off the main thread and calls back on the UI thread with it, or
     * with "" when there is none.
     */
    public static void getAdvertsId(final Activity activity, final GetAdvertCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts empty so the callback gets a string even when the lookup fails or reports
                // no id.
                String advertId = "";
                try {
                    // getAdvertisingIdInfo must not run on the main thread, hence the separate
                    // Thread and the hop back through runOnUiThread.
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                    if (info != null && info.getId() != null) {
                        advertId = info.getId();
                    }
                } catch (Throwable e) {
                    Log.d("PvSdkUtils", "+ERR - getAdvertsId. err: " + e.toString());
                }
                final String result = advertId;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        callback.onComplete(result);
                    }
                });
            }
        }).start();
    }

    public static String md5(String s) {
        if (s == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0..255, so -1 prints as ff, and %02x pads to
                // two digits; a 16-byte digest gives 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            Log.d("PvSdkUtils", "+ERR - md5. err: " + e.toString());
            return "";
        }
    }

    public static String getApplicationName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static float pxFromDp(Context context, float dp) {
        // density scales dp to px, e.g. 2.0 turns 16 dp into 32 px; dpFromPx divides by the same
        // factor.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float dpFromPx(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static int getScreenHeight(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }
}
