/*
 * Covers Sdk.initSdk and the other entry points against the backend: the order of requests it
 * records, the token and user data left in SdkStorage, and the codes a subscribed
 * UnityErrorCallback receives. restartSdk clears the SDK's static flags but keeps storage, so a
 * later initSdk sees the earlier token.
 */
package com.melmeza.sdk_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.provider.Settings;
import android.view.ViewGroup;

import com.melmeza.sdk_android.Config.Config;
import com.melmeza.sdk_android.Core.Sdk;
import com.melmeza.sdk_android.Core.SdkStorage;
import com.melmeza.sdk_android.Network.ByteAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SdkTest extends SdkTestBase {

    private final List<String> errors = new ArrayList<>();

    private void subscribe() {
        // Records each error as "code message" so whole lists can be compared.
        Sdk.getInstance().subscribeErrors((code, message) -> errors.add(code + " " + message));
    }

    @Test
    public void initSdkLogsTheDeviceInAndStoresTokenAndUserData() {
        initSdk(API_KEY);
        assertEquals(1, completions());
        assertTrue(stored("storageUserToken").startsWith("jwt-1-"));
        assertEquals("1", stored("storageUserData").split(",")[0]);
        // A fresh device: settings, device login, then a ping and a time report.
        assertEquals(Arrays.asList("/settings", "/login_device_sdk with body", "/ping", "/sdk_send_time with body"), requests());
    }

    @Test
    public void errorsReachOnlyASubscribedCallback() {
        subscribe();
        initSdk("");
        Sdk.getInstance().unsubscribeErrors();
        // This call still completes, but its error is not recorded.
        initSdk("");
        assertEquals(2, completions());
        assertEquals(Arrays.asList("1 apiKey is not defined"), errors);
    }

    @Test
    public void actionsBeforeInitCompleteWithNothingShown() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        int children = content.getChildCount();
        Sdk.getInstance().invokeAction(activity, "CONTEXT_TITLE_SCREEN", onComplete);
        Sdk.getInstance().showMyAccount(activity, onComplete);
        Sdk.getInstance().showVoucherShop(activity, onComplete);
        await(() -> completions() == 3);
        assertEquals(children, content.getChildCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aStoredTokenIsRefreshedAndARefusedOneFallsBackToDeviceLogin() throws Exception {
        initSdk(API_KEY);
        String first = stored("storageUserToken");
        restartSdk();
        backend.requests.clear();
        initSdk(API_KEY);
        // After settings, a stored token is refreshed instead of logging the device in again.
        assertEquals("/refresh_token", requests().get(1));
        assertNotEquals(first, stored("storageUserToken"));

        SdkStorage.save(Config.getStringBy("storageUserToken"), "not-issued");
        restartSdk();
        backend.requests.clear();
        initSdk(API_KEY);
        // A token the backend never issued is refused at /refresh_token, and initSdk falls back to
        // device login.
        assertEquals(Arrays.asList("/refresh_token", "/login_device_sdk with body"), requests().subList(1, 3));
        assertTrue(stored("storageUserToken").startsWith("jwt-1-"));
    }

    @Test
    public void aPressedLogoutWithNoTokenStaysLoggedOut() {
        SdkStorage.initStorage(activity);
        Config.initConfig();
        SdkStorage.save(Config.getStringBy("storageIsLogoutPressed"), "1");
        initSdk(API_KEY);
        // Only settings are fetched; the second call, without restartSdk, sends nothing.
        assertEquals(Arrays.asList("/settings"), requests());
        assertEquals("", stored("storageUserToken"));
        backend.requests.clear();
        initSdk(API_KEY);
        assertTrue(requests().isEmpty());
    }

    @Test
    public void initErrorsEndInOnCompleteWithTheirCodes() throws Exception {
        subscribe();
        initSdk("unknown-key");
        // The first of these two is not awaited, so the second is refused with code 3; all three
        // calls still reach OnComplete.
        Sdk.initSdk(activity, API_KEY, onComplete);
        Sdk.initSdk(activity, API_KEY, onComplete);
        await(() -> completions() == 3);
        assertEquals(Arrays.asList("4 Can't request app settings", "3 SDK is initializing now"), errors);

        restartSdk();
        // A settings URL giving no response yields code 4, settings with empty sdk and services
        // sections yield 5, and a device without ANDROID_ID yields 13.
        System.setProperty("appSettingsUrl", "http://127.0.0.1:9/?token=");
        initSdk(API_KEY);
        serveSettings("{\"sdk\":{},\"services\":{}}");
        initSdk(API_KEY);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        serveSettings(fetch(backend.settingsUrl() + API_KEY));
        initSdk(API_KEY);
        assertEquals(Arrays.asList("4 Can't request app settings", "5 Can't initialize config", "13 Can't extract device id"),
                errors.subList(2, 5));
    }

    @Test
    public void theAdvertisingIdIsSavedAndARefusedSaveIsError12() throws Exception {
        subscribe();
        Config.saveString("advertId", "advert-1");
        initSdk(API_KEY);
        assertEquals(Arrays.asList(Map.of("advert_id", "advert-1", "os_type", "Android", "os_version", Build.VERSION.RELEASE)),
                backend.adverts);
        assertTrue(errors.isEmpty());

        restartSdk();
        // Renaming the endpoint in the served settings fails the adverts save with error 12, while
        // initSdk still stores user data.
        serveSettings(fetch(backend.settingsUrl() + API_KEY).replace("/save_adverts", "/refused"));
        initSdk(API_KEY);
        assertEquals(Arrays.asList("12 Can't send adverts data"), errors);
        assertFalse(stored("storageUserData").isEmpty());
    }

    @Test
    public void aResponseWithoutABodyKeepsItsCode() throws Exception {
        int[] code = {0};
        // A 204 without a body must still report its code; 0 would mean no response was read.
        ByteAPI.getInstance().post(serve(204, ""), null, null, response -> code[0] = response.getResponseCode());
        await(() -> code[0] != 0);
        assertEquals(204, code[0]);
    }
}
