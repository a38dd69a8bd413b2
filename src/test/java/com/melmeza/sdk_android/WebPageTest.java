/*
 * Checks the pages that showMyAccount and showVoucherShop start in WebviewDialogActivity: the URL
 * each loads and what storage holds once a page closes. Pages are driven by navigating their
 * WebView through its client, and navigating to CLOSE_URL brings the call's OnComplete.
 */
package com.melmeza.sdk_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.melmeza.sdk_android.Config.Config;
import com.melmeza.sdk_android.Core.MainLoop;
import com.melmeza.sdk_android.Core.Sdk;
import com.melmeza.sdk_android.Core.SdkStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest extends SdkTestBase {

    private String base;

    @Before
    public void initialized() {
        initSdk(API_KEY);
        // base is the backend's root URL, made by dropping the settings path from its settings
        // URL.
        base = backend.settingsUrl().replace("/settings?token=", "");
    }

    private void closePage(WebView page) {
        int before = completions();
        navigate(page, BackendStandIn.CLOSE_URL);
        await(() -> completions() > before);
    }

    @Test
    public void theLoginPageLogsInOnlyAfterAPostedToken() throws Exception {
        String deviceToken = stored("storageUserToken");
        SdkStorage.save(Config.getStringBy("storageUserData"), "1,2,3,4,42,1,1");
        Sdk.getInstance().showMyAccount(activity, onComplete);
        WebView page = openStartedPage();
        assertEquals(base + "/login/1/" + API_KEY + "/" + activity.getApplicationInfo().loadLabel(activity.getPackageManager())
                + "/42/" + deviceToken + "#f1=", shadowOf(page).getLastLoadedUrl().split("(?<=#f1=)")[0]);
        closePage(page);
        assertEquals(deviceToken, stored("storageUserToken"));
        assertEquals("", stored("storageUserIsLoggedIn"));

        // The loop is stopped here; closing the later page starts it again, as the last await
        // shows.
        MainLoop.stop();
        Sdk.getInstance().showVoucherShop(activity, onComplete);
        page = openStartedPage();
        String redirect = fetch(shadowOf(page).getLastLoadedUrl());
        navigate(page, redirect);
        closePage(page);
        // The logged-in token is the value the redirect carried after token=.
        assertEquals(redirect.split("token=")[1], stored("storageUserToken"));
        assertEquals("true", stored("storageUserIsLoggedIn"));
        assertEquals("1", stored("storageUserData").split(",")[0]);
        backend.requests.clear();
        Sdk.getInstance().showMyAccount(activity, onComplete);
        closePage(openStartedPage()); // no token posted in this launch: no new login
        assertTrue(requests().isEmpty());
        idleFor(30000);
        await(() -> !requests().isEmpty()); // the main loop ticks again
    }

    @Test
    public void aLoggedInUserGetsTheAccountAndVoucherShopPages() throws Exception {
        SdkStorage.save(Config.getStringBy("storageUserIsLoggedIn"), "true");
        // Logged-in users get plain paths with this query, carrying plugin=3, the key and their
        // token, instead of the login path.
        String query = "?plugin=3&api_key=" + API_KEY + "&token=" + stored("storageUserToken");
        Sdk.getInstance().showMyAccount(activity, onComplete);
        WebView page = openStartedPage();
        assertEquals(base + "/account" + query, shadowOf(page).getLastLoadedUrl());
        assertTrue(fetch(base + "/account" + query).contains("account of user 1"));
        closePage(page);

        Sdk.getInstance().showVoucherShop(activity, onComplete);
        page = openStartedPage();
        assertEquals(base + "/vouchershop" + query, shadowOf(page).getLastLoadedUrl());
        closePage(page);
    }
}
