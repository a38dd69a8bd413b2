/*
 * Starts the SDK for a Unity host and runs its user-facing screens. initSdk runs a chain of
 * asynchronous calls: it requests app settings with the API key, picks a device id, saves the
 * settings, then either refreshes a stored token or logs in by device id, fetches user data,
 * optionally sends adverts data and finally starts MainLoop. Two static flags guard this chain,
 * and invokeAction, showMyAccount and showVoucherShop refuse to run until it has succeeded. These
 * entry points report back by posting UnityEngineCallback.OnComplete to the activity's UI thread.
 * Sign-ins from the shown views go through _onLoggedIn, which persists the token with SdkStorage.
 */
package com.melmeza.sdk_android.Core;

import android.app.Activity;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.melmeza.sdk_android.Callbacks.ActionCallback;
import com.melmeza.sdk_android.Callbacks.GetAdvertCallback;
import com.melmeza.sdk_android.Callbacks.InitSdkCallback;
import com.melmeza.sdk_android.Callbacks.ServiceCallback;
import com.melmeza.sdk_android.Callbacks.ShowFragmentCallback;
import com.melmeza.sdk_android.Config.Config;
import com.melmeza.sdk_android.Notification.NotificationView;
import com.melmeza.sdk_android.Notification.WebviewDialogActivity;
import com.melmeza.sdk_android.Services.AdvertsService;
import com.melmeza.sdk_android.Services.AppSettingsService;
import com.melmeza.sdk_android.Services.DeviceAuthService;
import com.melmeza.sdk_android.Services.EmailAuthService;
import com.melmeza.sdk_android.Services.UserService;
import com.melmeza.sdk_android.UnityBridge.UnityEngineCallback;
import com.melmeza.sdk_android.UnityBridge.UnityErrorCallback;
import com.melmeza.sdk_android.Utils.SdkUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton wrapper, but all state is held in static fields, so the static initSdk and the
 * instance methods share the same flags, storage and error listener.
 */
public class Sdk {
    private Sdk() {
    }

    private static Sdk instance = null;

    public static Sdk getInstance() {
        if (instance == null)
            instance = new Sdk();
        return instance;
    }

    /**
     * Set to true only by the logout-pressed path or at the end of a fully successful chain; the
     * instance actions check it before doing anything.
     */
    private static boolean isSdkInitialized = false;
    /**
     * True from the settings request until the chain ends; every error exit after that point
     * resets it to false so a later initSdk call can retry.
     */
    private static boolean isSdkInitializing = false;

    /**
     * Each path, early or asynchronous, ends in exactly one onSuccess or onError on this callback,
     * and both end in OnComplete, so Unity learns of a failure only through a subscribed
     * UnityErrorCallback.
     */
    public static void initSdk(final Activity activity, String apiKey, final UnityEngineCallback unityEngineCallback) {

        // Success and error both run the same OnComplete. The error codes (1, 3, 4, 5, 7-13) also
        // reach a subscribed UnityErrorCallback.
        final InitSdkCallback callback = new InitSdkCallback() {

            @Override
            public void onSuccess(Boolean isLoggedIn) {
                Log.d("PvSdk", "+OK - onSuccess. isLoggedIn: " + isLoggedIn);
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        unityEngineCallback.OnComplete();
                    }
                });
            }

            @Override
            public void onError(final Integer errCode, final String errMessage) {
                Log.d("PvSdk", "+ERR - onError. errCode: " + errCode + " errMessage: " + errMessage);
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // The listener is read when the runnable executes on the UI thread, so
                        // subscribing or unsubscribing in between takes effect; a null listener
                        // just skips error reporting.
                        if (unityErrorCallback != null)
                            unityErrorCallback.OnError(errCode, errMessage);
                        unityEngineCallback.OnComplete();
                    }
                });
            }

        };

        Log.d("PvSdk", "+OK - initSdk");

        // Storage is opened before any check, because the already-initialized branch below reads
        // the stored token and later steps save into it.
        SdkStorage.initStorage(activity);

        // An empty key fails with code 1 before either flag changes, so a later call with a valid
        // key can still initialize.
        if (apiKey.isEmpty()) {
            Log.d("PvSdk", "+ERR - initSdk. apiKey is not defined");
            callback.onError(1, "apiKey is not defined");
            return;
        }

        // A repeat call after success makes no network request; it reports success, with
        // isLoggedIn true whenever a user token is stored (from device login or refresh too),
        // despite the error-style log.
        if (isSdkInitialized) {
            Log.d("PvSdk", "+ERR - initSdk. SDK is initialized");
            Boolean isLoggedIn = !SdkStorage.get(Config.getStringBy("storageUserToken")).isEmpty();
            callback.onSuccess(isLoggedIn);
            return;
        }

        // A concurrent call is rejected with code 3 rather than waiting for the running chain, so
        // that caller gets OnComplete immediately.
        if (isSdkInitializing) {
            Log.d("PvSdk", "+ERR - initSdk. SDK is initializing");
            callback.onError(3, "SDK is initializing now");
            return;
        }

        // Config is reset and the key saved before the flag is raised and the request sent, so the
        // services see the new key.
        Config.initConfig();
        Config.saveString("apiKey", apiKey);
        isSdkInitializing = true;
        AppSettingsService.getSettings(apiKey, new ServiceCallback() {
            @Override
            public void onComplete(String errMessage, final String settingsData) {
                Log.d("PvSdk", "+OK - initSdk.onSettingsRequested. GetSettings callback. errMessage: " + errMessage + " settingsData: " + settingsData);
                // Across all ServiceCallback handlers here, an empty errMessage means success and
                // any text means failure.
                if (!errMessage.isEmpty()) {
                    Log.d("PvSdk", "+ERR - initSdk.onSettingsRequested. Token has not been validated successfully errMessage: " + errMessage);
                    isSdkInitializing = false;
                    callback.onError(4, "Can't request app settings");
                    return;
                }

                Log.d("PvSdk", "+OK - initSdk.onSettingsRequested. ApiKey has been validated successfully json: " + settingsData);
                SdkUtils.getAdvertsId(activity, new GetAdvertCallback() {
                    @Override
                    public void onComplete(String advertData) {
                        Log.d("PvSdk", "+OK - registerDevice. advertData: " + advertData);
                        // Prefer the advertising id as device id, fall back to a hash of ANDROID_ID
                        if (!advertData.isEmpty()) {
                            Config.saveString("advertId", advertData);
                            Config.saveString("deviceId", advertData);
                        } else {
                            // ANDROID_ID is passed through SdkUtils.md5 before use, so the stored
                            // id is a hash rather than the raw value; advertId stays unset in this
                            // branch, which later skips the adverts step.
                            Config.saveString("deviceId", SdkUtils.md5(Settings.Secure.getString(activity.getContentResolver(),
                                    Settings.Secure.ANDROID_ID)));
                        }

                        // Checked after both branches, so an empty result from either source stops
                        // the chain with code 13.
                        if (Config.getStringBy("deviceId").isEmpty()) {
                            isSdkInitializing = false;
                            callback.onError(13, "Can't extract device id");
                            return;
                        }

                        Log.d("PvSdk", "+OK - registerDevice. advertId: " + Config.getStringBy("advertId") + " deviceId: " + Config.getStringBy("deviceId"));
                        // The settings response is only parsed and saved now, after a usable
                        // device id exists.
                        saveSettingsAndLogin(settingsData, callback);
                    }
                });
            }
        });
    }

    /**
     * Decides how to sign in after saving settings: stay signed out, log in by device id, or
     * refresh the stored token; every refresh failure falls back to device login instead of ending
     * the chain.
     */
    private static void saveSettingsAndLogin(final String settingsData, final InitSdkCallback callback) {
        Log.d("PvSdk", "+OK - saveSettingsAndLogin. result: " + settingsData);
        // A settings payload that Config cannot store ends initialization with code 5.
        if (!Config.saveSettings(settingsData)) {
            Log.d("PvSdk", "+ERR - saveSettingsAndLogin. Config has not initialized");
            isSdkInitializing = false;
            callback.onError(5, "Can't initialize config");
            return;
        }
        Log.d("PvSdk", "+OK - saveSettingsAndLogin. settings saved");

        final String storedUserToken = SdkStorage.get(Config.getStringBy("storageUserToken"));
        Log.d("PvSdk", "+OK - saveSettingsAndLogin. storageIsLogoutPressed: " + SdkStorage.get(Config.getStringBy("storageIsLogoutPressed")));

        // With no token and the logout flag stored as "1", initialization succeeds with isLoggedIn
        // false, no device login happens and MainLoop is not started, leaving the user signed out
        // until a login view supplies a token.
        if (storedUserToken.isEmpty() && SdkStorage.get(Config.getStringBy("storageIsLogoutPressed")).equals("1")) {
            Log.d("PvSdk", "+ERR - saveSettingsAndLogin. Logout was pressed. Waiting for click on login");
            isSdkInitialized = true;
            isSdkInitializing = false;
            callback.onSuccess(false);
            return;
        }

        if (storedUserToken.isEmpty()) {
            Log.d("PvSdk", "+ERR - saveSettingsAndLogin. storedUserToken is not defined");
            registerDevice(callback);
            return;
        }

        Log.d("PvSdk", "+OK - saveSettingsAndLogin. storedUserToken is defined");
        EmailAuthService.refresh(storedUserToken, new ServiceCallback() {
            @Override
            public void onComplete(String errMessage, final String userToken) {
                if (!errMessage.isEmpty()) {
                    Log.d("PvSdk", "+ERR - saveSettingsAndLogin.onTokenRefreshed. Token has not been refreshed successfully errMessage: " + errMessage);
                    registerDevice(callback);
                    return;
                }

                Log.d("PvSdk", "+OK - saveSettingsAndLogin.onTokenRefreshed. userToken has been refreshed");

                // The token is read from the "JWT" field of the JSON response; a missing field or
                // malformed body throws JSONException, which also falls back to device login.
                String jwt = "";
                try {
                    JSONObject jsonObject = new JSONObject(userToken);
                    jwt = jsonObject.getString("JWT");
                } catch (JSONException ex) {
                    Log.d("PvSdk", "+ERR - saveSettingsAndLogin.onTokenRefreshed. Could not parse json: " + ex.getStackTrace());
                    registerDevice(callback);
                    return;
                }

                if (jwt.isEmpty()) {
                    Log.d("PvSdk", "+ERR - saveSettingsAndLogin.onTokenRefreshed. Token is empty");
                    registerDevice(callback);
                    return;
                }

                getUserDataAndStart(jwt, callback);
            }
        });
    }

    /**
     * Logs in with the device id saved during initSdk; unlike the refresh path, failures here are
     * final and give codes 7 (request error), 8 (bad JSON) and 9 (empty JWT).
     */
    private static void registerDevice(final InitSdkCallback callback) {
        Log.d("PvSdk", "+OK - registerDevice.");
        DeviceAuthService.login(Config.getStringBy("deviceId"), new ServiceCallback() {
            @Override
            public void onComplete(String errMessage, final String userToken) {
                if (!errMessage.isEmpty()) {
                    Log.d("PvSdk", "+ERR - initSdk.registerDevice. Token has not been refreshed successfully errMessage: " + errMessage);
                    isSdkInitializing = false;
                    callback.onError(7, "Can't register with device_id");
                    return;
                }

                Log.d("PvSdk", "+OK - initSdk.registerDevice. userToken has been refreshed");

                String jwt = "";
                try {
                    JSONObject jsonObject = new JSONObject(userToken);
                    jwt = jsonObject.getString("JWT");
                } catch (JSONException ex) {
                    Log.d("PvSdk", "+ERR - initSdk.registerDevice. Could not parse json: " + ex.getStackTrace());
                    isSdkInitializing = false;
                    callback.onError(8, "Can't parse token");
                    return;
                }

                if (jwt.isEmpty()) {
                    Log.d("PvSdk", "+ERR - initSdk.registerDevice. Token is empty");
                    isSdkInitializing = false;
                    callback.onError(9, "Token is empty");
                    return;
                }

                getUserDataAndStart(jwt, callback);
            }
        });
    }

    /**
     * Shared final stage of both sign-in routes; the token is stored before user data is
     * requested, so it stays persisted even if this stage fails with code 10, 11 or 12.
     */
    private static void getUserDataAndStart(final String userToken, final InitSdkCallback callback) {
        Log.d("PvSdk", "+OK - initSdk.getUserDataAndStart.");
        SdkStorage.save(Config.getStringBy("storageUserToken"), userToken);
        Log.d("PvSdk", "+OK - initSdk.getUserDataAndStart. userToken stored to Persistent Storage");
        UserService.getUserData(userToken, new ServiceCallback() {
            @Override
            public void onComplete(String errMessage, final String userData) {
                if (!errMessage.isEmpty()) {
                    Log.d("PvSdk", "+ERR - initSdk.getUserDataAndStart. Container has not been sent successfully errMessage: " + errMessage);
                    isSdkInitializing = false;
                    callback.onError(10, "Can't request user's data");
                    return;
                }

                // An empty body without an error message is treated as its own failure, code 11.
                if (userData.isEmpty()) {
                    Log.d("PvSdk", "+ERR - initSdk.getUserDataAndStart. User's data is empty errMessage: " + errMessage);
                    isSdkInitializing = false;
                    callback.onError(11, "User's data is empty");
                    return;
                }

                Log.d("PvSdk", "+OK - initSdk.getUserDataAndStart. time has been sent successfully. userData: " + userData);
                SdkStorage.save(Config.getStringBy("storageUserData"), userData);

                // When Config holds no advertId (the ANDROID_ID branch above), initialization
                // finishes here without sending adverts data.
                if (TextUtils.isEmpty(Config.getStringBy("advertId"))) {
                    Log.d("PvSdk", "+OK - initSdk.getUserDataAndStart. time has been sent successfully. userData: " + userData);
                    isSdkInitialized = true;
                    isSdkInitializing = false;
                    callback.onSuccess(true);
                    // onSuccess is called before MainLoop.start, so Unity's OnComplete is posted
                    // before the loop begins.
                    MainLoop.start();
                    return;
                }

                AdvertsService.saveAdverts(new ServiceCallback() {
                    @Override
                    public void onComplete(String errMessage, String data) {
                        if (!errMessage.isEmpty()) {
                            Log.d("PvSdk", "+ERR - initSdk.getUserDataAndStart. Adverts data has not been sent successfully errMessage: " + errMessage);
                            isSdkInitializing = false;
                            // An adverts failure leaves isSdkInitialized false even though token
                            // and user data are already saved, so the next initSdk call repeats
                            // the whole chain.
                            callback.onError(12, "Can't send adverts data");
                            return;
                        }
                        isSdkInitialized = true;
                        isSdkInitializing = false;
                        callback.onSuccess(true);
                        MainLoop.start();
                    }
                });
            }
        });
    }

    /**
     * Chooses a notification from the context and login state: CONTEXT_TITLE_SCREEN shows WELCOME
     * only for a signed-out user, CONTEXT_LEVEL_COMPLETE shows WELCOME or WELL_PLAYED, and any
     * other context returns without showing anything; every outcome ends in OnComplete.
     */
    public void invokeAction(final Activity activity, String context, final UnityEngineCallback unityEngineCallback) {
        final ActionCallback callback = new ActionCallback() {
            @Override
            public void onSuccess() {
                Log.d("PvSdk", "+OK - invokeAction.onSuccess");

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        unityEngineCallback.OnComplete();
                    }
                });
            }

            @Override
            public void onError() {
                Log.d("PvSdk", "+ERR - invokeAction.onError.");

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        unityEngineCallback.OnComplete();
                    }
                });
            }
        };

        Log.d("PvSdk", "+OK - invokeAction. Context: " + context);

        if (!isSdkInitialized) {
            Log.d("PvSdk", "+ERR - showNotification. SDK is not initialized");
            callback.onError();
            return;
        }

        // Login is judged by the storageUserIsLoggedIn entry, any non-empty value counting, not by
        // the token; in this class only _onLoggedIn writes it, so a device login during initSdk
        // still counts as signed out here.
        Boolean userIsLoggedIn = !SdkStorage.get(Config.getStringBy("storageUserIsLoggedIn")).isEmpty();

        Log.d("PvSdk", "+OK - invokeAction. userIsLoggedIn: " + userIsLoggedIn);

        String notificationType = "";

        if (context.equals("CONTEXT_TITLE_SCREEN")) {
            if (userIsLoggedIn) {
                Log.d("PvSdk", "+OK - InvokeAction: Nothing to do. User already logged in");
                callback.onError();
                return;
            }
            Log.d("PvSdk", "+OK - InvokeAction: user is not logged in show welcome popup");
            notificationType = "WELCOME";
        } else if (context.equals("CONTEXT_LEVEL_COMPLETE")) {
            if (!userIsLoggedIn) {
                Log.d("PvSdk", "+OK - InvokeAction: user is not logged in show welcome popup");
                notificationType = "WELCOME";
            } else {
                Log.d("PvSdk", "+OK - InvokeAction: user is logged in show well played popup");
                notificationType = "WELL_PLAYED";
            }
        } else {
            Log.d("PvSdk", "+ERR - InvokeAction. The context used for Action call was not recognized: " + context);
            callback.onError();
            return;
        }

        // Whatever token the notification returns, including an empty one on dismissal, is handled
        // by _onLoggedIn.
        NotificationView.show(activity, notificationType, new ShowFragmentCallback() {
            @Override
            public void onComplete(String userToken) {
                Log.d("PvSdk", "+OK - InvokeAction. show callback");
                Sdk._onLoggedIn(userToken, callback);
            }
        });
    }

    /**
     * Opens the LOGIN view for a signed-out user and the ACCOUNT view otherwise; login state is
     * read before the initialization check, but nothing is shown unless the SDK is initialized.
     */
    public void showMyAccount(final Activity activity, final UnityEngineCallback unityEngineCallback) {
        Boolean userIsLoggedIn = !SdkStorage.get(Config.getStringBy("storageUserIsLoggedIn")).isEmpty();

        final ActionCallback callback = new ActionCallback() {
            @Override
            public void onSuccess() {
                Log.d("PvSdk", "+OK - showMyAccount.onSuccess");

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        unityEngineCallback.OnComplete();
                    }
                });
            }

            @Override
            public void onError() {
                Log.d("PvSdk", "+ERR - showMyAccount.onError.");

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        unityEngineCallback.OnComplete();
                    }
                });
            }
        };

        if (!isSdkInitialized) {
            Log.d("PvSdk", "+ERR - showMyAccount. SDK is not initialized");
            callback.onError();
            return;
        }

        WebviewDialogActivity.showWebview(activity, !userIsLoggedIn ? "LOGIN" : "ACCOUNT", new ShowFragmentCallback() {
            @Override
            public void onComplete(String userToken) {
                Log.d("PvSdk", "+OK - showMyAccount. show callback");
                Sdk._onLoggedIn(userToken, callback);
            }

        });
    }

    /**
     * Same flow as showMyAccount, but a signed-in user gets the VOUCHERSHOP view.
     */
    public void showVoucherShop(final Activity activity, final UnityEngineCallback unityEngineCallback) {
        Boolean userIsLoggedIn = !SdkStorage.get(Config.getStringBy("storageUserIsLoggedIn")).isEmpty();

        final ActionCallback callback = new ActionCallback() {
            @Override
            public void onSuccess() {
                Log.d("PvSdk", "+OK - showVoucherShop.onSuccess");

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        unityEngineCallback.OnComplete();
                    }
                });
            }

            @Override
            public void onError() {
                Log.d("PvSdk", "+ERR - showVoucherShop.onError.");
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        unityEngineCallback.OnComplete();
                    }
                });
            }
        };

        if (!isSdkInitialized) {
            Log.d("PvSdk", "+ERR - showVoucherShop. SDK is not initialized");
            callback.onError();
            return;
        }

        WebviewDialogActivity.showWebview(activity, !userIsLoggedIn ? "LOGIN" : "VOUCHERSHOP", new ShowFragmentCallback() {
            @Override
            public void onComplete(String userToken) {
                Log.d("PvSdk", "+OK - showVoucherShop. show callback");
                Sdk._onLoggedIn(userToken, callback);
            }
        });
    }

    /**
     * Shared result handler for the three views; a null or empty token counts as the user closing
     * the view and reports success without changing any state.
     */
    private static void _onLoggedIn(final String userToken, final ActionCallback callback) {
        Log.d("PvSdk", "+OK - _onLoggedIn.");

        if (userToken == null || userToken.isEmpty()) {
            Log.d("PvSdk", "+OK - _onLoggedIn. token is empty." +
                    "It seems that user dismissed notificaton or closed the webview");
            callback.onSuccess();
            return;
        }

        // Token and logged-in flag are saved before user data is fetched, so a failed fetch still
        // leaves the user marked as signed in while reporting onError.
        SdkStorage.save(Config.getStringBy("storageUserToken"), userToken);
        SdkStorage.save(Config.getStringBy("storageUserIsLoggedIn"), "true");

        UserService.getUserData(userToken, new ServiceCallback() {
            @Override
            public void onComplete(String errMessage, String userData) {
                if (!errMessage.isEmpty()) {
                    Log.d("PvSdk", "+ERR - _onLoggedIn. User's data has not been requested successfully errMessage: " + errMessage);
                    callback.onError();
                    return;
                }
                SdkStorage.save(Config.getStringBy("storageUserData"), userData);
                // MainLoop.start is reached only after the user data has been stored.
                MainLoop.start();
                callback.onSuccess();
            }
        });
    }

    /**
     * Static listener used only by initSdk's error path; set and cleared through the two instance
     * methods below.
     */
    private static UnityErrorCallback unityErrorCallback = null;

    public void subscribeErrors(UnityErrorCallback unityErrorCallback) {
        Sdk.unityErrorCallback = unityErrorCallback;
    }

    public void unsubscribeErrors() {
        Sdk.unityErrorCallback = null;
    }
}
