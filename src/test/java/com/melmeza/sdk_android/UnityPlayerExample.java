/*
 * Runs the whole flow as the Unity player would, printing each step: initSdk, ten 30 s main-loop
 * ticks, two invokeAction popups, the account page with a login, another popup and the voucher
 * shop. Each step is awaited until its OnComplete, then the stored token, user data and points are
 * printed.
 */
package com.melmeza.sdk_android;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.melmeza.sdk_android.Config.Config;
import com.melmeza.sdk_android.Core.Sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import backend.BackendStandIn;

/**
 * The start: does Unity's part under Robolectric. SdkTestBase has started the backend stand-in,
 * pointed appSettingsUrl at it, given the device an ANDROID_ID and built Unity's player Activity.
 * Run with: mvn -B test -Dtest=UnityPlayerExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityPlayerExample extends SdkTestBase {

    private static String points() {
        // The points are the user-data field at the index Config holds under usDataVpTotal.
        return "points: " + stored("storageUserData").split(",")[Config.getIntBy("usDataVpTotal")];
    }

    private interface Step {
        void run() throws Exception;
    }

    /**
     * Waits for a new OnComplete, because every entry point reports its end through the shared
     * onComplete.
     */
    private void call(String name, Step action) throws Exception {
        int before = completions();
        action.run();
        await(() -> completions() > before);
        System.out.println("Unity: " + name + " OnComplete. token: " + stored("storageUserToken")
                + " userData: " + stored("storageUserData") + " " + points());
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Sdk sdk = Sdk.getInstance();
        sdk.subscribeErrors((code, message) -> System.out.println("Unity: OnError " + code + " " + message));

        call("initSdk", () -> Sdk.initSdk(activity, API_KEY, onComplete));

        // The main loop: a few ping intervals on Robolectric's clock.
        for (int tick = 1; tick <= 10; tick++) {
            idleFor(30000);
            // 300 ms of real time lets the tick's HTTP work answer before the points are printed.
            long end = System.currentTimeMillis() + 300;
            await(() -> System.currentTimeMillis() > end);
            System.out.println("Unity: tick " + tick + " " + points());
        }

        ViewGroup content = activity.findViewById(android.R.id.content);
        for (String context : new String[]{"CONTEXT_TITLE_SCREEN", "CONTEXT_LEVEL_COMPLETE"}) {
            call("invokeAction " + context, () -> {
                int views = content.getChildCount();
                sdk.invokeAction(activity, context, onComplete);
                System.out.println("Unity: popup shown: " + (content.getChildCount() > views));
                // Idling 6 s lets the popup's 5 s timer close it, which brings the step's
                // OnComplete.
                idleFor(6000);
            });
        }

        call("showMyAccount", () -> {
            sdk.showMyAccount(activity, onComplete);
            WebView page = openStartedPage();
            String redirect = fetch(shadowOf(page).getLastLoadedUrl());
            System.out.println("Unity: login page redirects to " + redirect);
            // Following the login redirect hands the WebView the token URL; CLOSE_URL then closes
            // the page, completing the step.
            navigate(page, redirect);
            navigate(page, BackendStandIn.CLOSE_URL);
        });

        call("invokeAction CONTEXT_LEVEL_COMPLETE", () -> {
            // Now logged in, so this popup differs from the first CONTEXT_LEVEL_COMPLETE one.
            sdk.invokeAction(activity, "CONTEXT_LEVEL_COMPLETE", onComplete);
            idleFor(6000);
        });

        call("showVoucherShop", () -> {
            sdk.showVoucherShop(activity, onComplete);
            WebView page = openStartedPage();
            System.out.println("Unity: voucher shop page: " + fetch(shadowOf(page).getLastLoadedUrl()));
            navigate(page, BackendStandIn.CLOSE_URL);
        });
    }
}
