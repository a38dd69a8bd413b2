package com.melmeza.sdk_android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.melmeza.sdk_android.Config.Config;
import com.melmeza.sdk_android.Core.MainLoop;
import com.melmeza.sdk_android.Core.Sdk;
import com.melmeza.sdk_android.Core.SdkStorage;
import com.melmeza.sdk_android.Notification.WebviewDialogActivity;
import com.melmeza.sdk_android.UnityBridge.UnityEngineCallback;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendStandIn;

/**
 * Starts each test with the backend stand-in, a device with an ANDROID_ID, a plain Activity as
 * Unity's player and the SDK's static state as on a fresh start.
 */
public abstract class SdkTestBase {
    protected static final String API_KEY = "test-api-key";
    protected BackendStandIn backend;
    protected Activity activity;
    protected final List<String> events = new ArrayList<>();
    protected final UnityEngineCallback onComplete = () -> events.add("complete");

    @Before
    public void startHost() throws Exception {
        backend = new BackendStandIn(API_KEY, 0);
        System.setProperty("appSettingsUrl", backend.settingsUrl());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
        restartSdk();
        Sdk.getInstance().unsubscribeErrors();
        Config.saveString("advertId", "");
    }

    /** The SDK's static state as on a new start of the game; storage stays. */
    protected static void restartSdk() throws Exception {
        for (String name : new String[]{"isSdkInitialized", "isSdkInitializing"}) {
            Field field = Sdk.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, false);
        }
        MainLoop.stop();
    }

    /** Starts a server that answers every request with this code and body; returns its URL. */
    protected static String serve(int code, String body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes();
            exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Points the SDK at a server that answers every settings request with this JSON. */
    protected void serveSettings(String json) throws IOException {
        System.setProperty("appSettingsUrl", serve(200, json) + "?token=");
    }

    protected List<String> requests() {
        synchronized (backend) {
            return new ArrayList<>(backend.requests);
        }
    }

    @After
    public void stopHost() {
        MainLoop.stop();
        backend.stop();
    }

    /** Calls initSdk as Unity does and waits for its OnComplete. */
    protected void initSdk(String apiKey) {
        int before = completions();
        Sdk.initSdk(activity, apiKey, onComplete);
        await(() -> completions() > before);
    }

    protected int completions() {
        return (int) events.stream().filter("complete"::equals).count();
    }

    protected static String stored(String configKey) {
        return SdkStorage.get(Config.getStringBy(configKey));
    }

    /** Runs the main looper (and the HTTP threads it waits for) until the condition holds. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the page that the SDK asked for, as Android would, and answers its WebView. */
    protected WebView openStartedPage() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(WebviewDialogActivity.class, intent).setup().get().findViewById(R.id.webview);
    }

    /** Stands in for the browser: fetches the URL and answers where it redirects, else its body. */
    protected static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        return location != null ? location : new String(connection.getInputStream().readAllBytes());
    }

    /** The browser moving the WebView to a URL, which its WebViewClient sees first. */
    protected static void navigate(WebView webView, String url) {
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }
}
