/*
 * Checks MainLoop's cycle on Robolectric's clock, where each 30 s idle lets a tick run. Private
 * static fields are read by reflection to see the held containerToken and the accReqCountDown
 * counter. The backend's recorded requests show the order of pings and time reports, and a cached
 * process importance puts the app in the background.
 */
package com.melmeza.sdk_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.os.Process;

import com.melmeza.sdk_android.Core.MainLoop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainLoopTest extends SdkTestBase {

    /**
     * get(null) because the fields are static; a renamed field fails the test through the
     * RuntimeException.
     */
    private static Object loopState(String name) {
        try {
            Field field = MainLoop.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** initSdk starts the loop; its first tick fetches a container and starts the countdown. */
    private void initAndFetchContainer() {
        initSdk(API_KEY);
        backend.requests.clear();
        idleFor(30000);
        await(() -> loopState("containerToken") != null);
        assertEquals(3, loopState("accReqCountDown"));
    }

    @Test
    public void aStopAndAStartBeforeTheNextTickLeaveOneLoop() throws Exception {
        initSdk(API_KEY);
        MainLoop.stop();
        MainLoop.start();
        backend.requests.clear();
        idleFor(30000);
        await(() -> loopState("containerToken") != null);
        // The sleep and a zero-length idle let a second loop's HTTP work finish and post back, so
        // a duplicate tick would show up as an extra request.
        Thread.sleep(100);
        idleFor(0);
        assertEquals(Arrays.asList("/ping"), requests());
    }

    @Test
    public void whileActiveItPingsThenSendsTimeAndStoresTheUserData() throws Exception {
        initAndFetchContainer();
        // Each tick after the fetch lowers accReqCountDown from 3 to 2, 1 and then 0.
        for (int left = 2; left >= 0; left--) {
            int expected = left;
            idleFor(30000);
            await(() -> loopState("accReqCountDown").equals(expected));
        }
        String before = stored("storageUserData");
        Thread.sleep(50);
        idleFor(30000);
        await(() -> loopState("accReqCountDown").equals(3));
        // A plain /ping for the fetch, four /ping with body, then /sdk_send_time and a plain /ping
        // that resets the counter to 3.
        assertEquals(Arrays.asList("/ping", "/ping with body", "/ping with body", "/ping with body",
                "/ping with body", "/sdk_send_time with body", "/ping"), requests());
        String[] userData = stored("storageUserData").split(",");
        assertNotEquals(before, stored("storageUserData"));
        assertTrue(Long.parseLong(userData[4]) >= 5);
    }

    @Test
    public void inTheBackgroundAHeldContainerIsFlushedAndNoneIsFetched() throws Exception {
        initAndFetchContainer();
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                activity.getPackageName(), Process.myPid(), null);
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(List.of(info));
        String before = stored("storageUserData");

        idleFor(30000);
        await(() -> loopState("containerToken") == null);
        assertNotEquals(before, stored("storageUserData"));
        idleFor(30000);
        Thread.sleep(100);
        idleFor(0);
        // In the background one tick pings with body, sends time and drops the token; the next
        // tick sends nothing.
        assertEquals(Arrays.asList("/ping", "/ping with body", "/sdk_send_time with body"), requests());
    }
}
