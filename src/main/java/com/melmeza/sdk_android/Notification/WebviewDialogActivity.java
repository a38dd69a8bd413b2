/*
 * Opens a full-screen WebView for a login, account or voucher-shop page and reports the outcome
 * through a static callback. showWebview stores the callback, resets the state and starts the
 * activity with the page type as an intent extra. onCreate builds the page URL from Config
 * templates and SdkStorage values, and picks the URLs whose hosts act as signals.
 * shouldOverrideUrlLoading consumes any navigation to a signal host instead of loading it. The
 * post-token host saves its "token" query parameter, and the close host hands that token to the
 * callback and finishes; any other URL loads in the same WebView.
 */
package com.melmeza.sdk_android.Notification;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melmeza.sdk_android.Callbacks.ShowFragmentCallback;
import com.melmeza.sdk_android.Config.Config;
import com.melmeza.sdk_android.Core.SdkStorage;
import com.melmeza.sdk_android.R;
import com.melmeza.sdk_android.Utils.SdkUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Hosts the full-screen web page for one of three page types: LOGIN, ACCOUNT or VOUCHERSHOP. All
 * state is static, and a second dialog shares it with the first. showWebview clears the token and
 * the login URLs, so none carries over from an earlier launch.
 */
public class WebviewDialogActivity extends Activity {

    /**
     * Extra key that showWebview writes the page type under and onCreate reads it back from.
     */
    private final static String INTENT_TYPE = "INTENT_TYPE";
    // Empty defaults keep the host checks below safe for page types that don't set these urls
    private static String closeWebviewUrl = "";
    /**
     * Host of this URL marks the navigation whose "token" query parameter is kept; only the LOGIN
     * type sets it (from f3).
     */
    private static String postTokenWebviewUrl = "";
    /**
     * Navigations to this host and the next one's host are consumed and only logged; only LOGIN
     * sets them (f6 and f7).
     */
    private static String finishSignupWebviewUrl = "";
    private static String finishLoginWebviewUrl = "";
    /**
     * Set only by showWebview, so the activity must be started through it or this is still null
     * when onCreate or the close handler calls it.
     */
    private static ShowFragmentCallback callback;
    /**
     * Last token taken from a post-token navigation and handed to the callback when the close host
     * is reached.
     */
    private static String userToken = "";

    /**
     * closeWebviewUrl is not reset here, but onCreate assigns it for every known page type before
     * the WebView loads anything.
     */
    public static void showWebview(Activity activity, String type, ShowFragmentCallback callback) {
        Log.d("PvDialogActivity", "+OK - showWebview. type: " + type);
        WebviewDialogActivity.callback = callback;
        userToken = "";
        postTokenWebviewUrl = finishSignupWebviewUrl = finishLoginWebviewUrl = "";
        Intent intent = new Intent(activity, WebviewDialogActivity.class);
        intent.putExtra(INTENT_TYPE, type);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pv_webview_dialog_activity);
        Log.d("PvDialogActivity", "+OK - onCreate.");
        String webviewType = getIntent().getStringExtra(INTENT_TYPE);
        Log.d("PvDialogActivity", "+OK - onCreate. webviewType: " + webviewType);
        String urlToLoad = "";
        // Java switches on the string's contents, so the extra must exactly match one of the three
        // upper-case names.
        switch (webviewType) {
            case "LOGIN" : {
                Log.d("PvDialogActivity", "+OK - onCreate. loginPageUrl: " + Config.getStringBy("loginPageUrl"));
                // Placeholders are replaced one by one; %DEVICE_TOKEN% gets the stored user token
                // only when the value stored under storageUserIsLoggedIn is empty, otherwise "".
                urlToLoad = Config.getStringBy("loginPageUrl")
                        .replace("%PLUGIN_ID%", Config.getIntBy("pluginId").toString())
                        .replace("%APPLICATION_ID%", "")
                        .replace("%API_KEY%", Config.getStringBy("apiKey"))
                        .replace("%DEVICE_TOKEN%", SdkStorage.get(Config.getStringBy("storageUserIsLoggedIn")).isEmpty() ?
                                SdkStorage.get(Config.getStringBy("storageUserToken")) :
                                "")
                        .replace("%APP_NAME%", SdkUtils.getApplicationName(this));

                // User data is stored as one comma-separated string, and the VP value is the
                // element at the configured index, e.g. "a,b,c" with index 2 gives "c"; any
                // failure, such as an index past the end, leaves "0".
                List<String> userDataList = Arrays.asList(SdkStorage.get(Config.getStringBy("storageUserData")).split(","));
                String vp = "0";
                try {
                    vp = userDataList.get(Config.getIntBy("usDataVpTotal"));
                } catch (Exception err) {
                    Log.d("PvDialogActivity", "+ERR - getVp. Userdata is not valid err: " + err.toString());
                }

                urlToLoad = urlToLoad.replace("%VP%", vp);

                // Every '#' becomes '?', so parameters written after a fragment marker become
                // query parameters, e.g. ".../login#f1=x" is read as ".../login?f1=x".
                Uri parsedUrlToLoad = Uri.parse(urlToLoad.replace("#", "?"));
                Log.d("PvDialogActivity", "+OK - onCreate parsed_login_url: " + parsedUrlToLoad);

                // Each of f1, f3, f6 and f7 carries a URL whose host is matched later; a missing
                // parameter yields null, which matchesHost treats as no match.
                closeWebviewUrl = parsedUrlToLoad.getQueryParameter("f1");
                Log.d("PvDialogActivity", "+OK - onCreate. closeWebviewUrl: " + closeWebviewUrl);

                postTokenWebviewUrl = parsedUrlToLoad.getQueryParameter("f3");
                Log.d("PvDialogActivity", "+OK - onCreate. postTokenWebviewUrl: " + postTokenWebviewUrl);

                finishSignupWebviewUrl = parsedUrlToLoad.getQueryParameter("f6");
                Log.d("PvDialogActivity", "+OK - onCreate. finishSignupWebviewUrl: " + finishSignupWebviewUrl);

                finishLoginWebviewUrl = parsedUrlToLoad.getQueryParameter("f7");
                Log.d("PvDialogActivity", "+OK - onCreate. finishLoginWebviewUrl : " + finishLoginWebviewUrl);

                break;
            }
            case "ACCOUNT" : {
                Log.d("PvDialogActivity", "+OK - onCreate." + Config.getStringBy("myAccountPageUrl"));
                // ACCOUNT and VOUCHERSHOP use a fixed plugin id of "3" and put the stored user
                // token straight into the page URL.
                urlToLoad = Config.getStringBy("myAccountPageUrl")
                        .replace("%PLUGIN_ID%", "3")
                        .replace("%API_KEY%", Config.getStringBy("apiKey"))
                        .replace("%USER_TOKEN%", SdkStorage.get(Config.getStringBy("storageUserToken")));
                // Only the close URL is set here. The post-token and finish URLs stay empty.
                closeWebviewUrl = Config.getStringBy("closeWebviewUrl");
                Log.d("PvDialogActivity", "+OK - onCreate. close_webview_url: " + closeWebviewUrl);
                break;
            }
            case "VOUCHERSHOP" : {
                Log.d("PvDialogActivity", "+OK - onCreate." + Config.getStringBy("voucherShopPageUrl"));
                urlToLoad = Config.getStringBy("voucherShopPageUrl")
                        .replace("%PLUGIN_ID%", "3")
                        .replace("%API_KEY%", Config.getStringBy("apiKey"))
                        .replace("%USER_TOKEN%", SdkStorage.get(Config.getStringBy("storageUserToken")));
                // Same close-URL source as ACCOUNT, so both page types close on the same host.
                closeWebviewUrl = Config.getStringBy("closeWebviewUrl");
                Log.d("PvDialogActivity", "+OK - onCreate. close_webview_url: " + closeWebviewUrl);
                break;
            }
            default: {
                Log.d("PvDialogActivity", "+OK - onCreate The type of webiview is not defined" + webviewType);
                // An unknown page type reports an empty result to the callback and closes the
                // activity.
                callback.onComplete("");
                finish();
            }
        }
        Log.d("PvDialogActivity", "+OK - onCreate. load url: " + urlToLoad);
        WebView webview = findViewById(R.id.webview);


        webview.setFocusable(true);
        // Smallest initial scale; with the overview and wide-viewport settings below, the page is
        // laid out to fit the screen width.
        webview.setInitialScale(1);
        webview.setFocusableInTouchMode(true);
        webview.setWebChromeClient(new WebChromeClient());
        webview.setWebViewClient(new WebViewClient() {

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d("PvWebViewClient", "+OK - onPageStarted url: " + url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                String errorMessage = "Error " + errorCode + ": " + description + " [" + failingUrl + "]";
                Log.d("PvWebViewClient", "+OK - onReceivedError. errorMessage: " + errorMessage);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("PvWebViewClient", "+OK - onPageFinished. url: " + url);

                // Shows the WebView once a page has finished loading, if it is hidden at that
                // point.
                if (view.getVisibility() == View.GONE) {
                    view.setVisibility(View.VISIBLE);
                }

            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri loadedUri = Uri.parse(url);
                Log.d("PvWebViewClient", "+OK - shouldOverrideUrlLoading url: " + url + " uri.getHost(): " + loadedUri.getHost() + " finishSignupWebviewUrl: " + finishSignupWebviewUrl);
                String loadedHost = loadedUri.getHost();
                if (matchesHost(closeWebviewUrl, loadedHost)) {
                    Log.d("PvWebViewClient", "+OK - onPageStarted caught closeWebviewUrl.");
                    // Returns the token stored from the post-token page. It is "" if none was
                    // posted in this launch.
                    callback.onComplete(userToken);
                    finish();
                } else if (matchesHost(finishSignupWebviewUrl, loadedHost)) {
                    Log.d("PvWebViewClient", "+OK - onPageStarted caught finishSignupWebviewUrl.");
                } else if (matchesHost(finishLoginWebviewUrl, loadedHost)) {
                    Log.d("PvWebViewClient", "+OK - onPageStarted caught finishLoginWebviewUrl.");
                } else if (matchesHost(postTokenWebviewUrl, loadedHost)) {
                    // Null when the URL has no "token" parameter, and that null replaces any token
                    // stored earlier.
                    String token = loadedUri.getQueryParameter("token");
                    Log.d("PvWebViewClient", "+OK - onPageStarted caught postTokenWebviewUrl.");
                    userToken = token;
                } else {
                    view.loadUrl(url);
                }
                // Always true, so the WebView never navigates by itself; unmatched URLs are loaded
                // explicitly by the loadUrl call above.
                return true;
            }
        });

        WebSettings settings = webview.getSettings();
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMinimumFontSize(40);

        webview.loadUrl(urlToLoad);


    }

    private static boolean matchesHost(String configuredUrl, String host) {
        if (configuredUrl == null || configuredUrl.isEmpty() || host == null || host.isEmpty()) {
            return false;
        }
        String configuredHost = Uri.parse(configuredUrl).getHost();
        // A value without a scheme, such as "example.com", parses with no host, so the raw string
        // is compared as the host.
        if (configuredHost == null) {
            configuredHost = configuredUrl;
        }
        return configuredHost.equalsIgnoreCase(host);
    }
}
