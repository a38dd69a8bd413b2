/*
 * Robolectric checks of Sdk.invokeAction after initSdk. A call may add a popup as a new child of
 * the activity's content frame, and the tests drive its timed close, taps and swipes on the main
 * looper's clock. Login state and user data are written straight into SdkStorage to choose the
 * popup, and OnComplete calls are counted through the events list that initSdk also fills.
 */
package com.melmeza.sdk_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmeza.sdk_android.Config.Config;
import com.melmeza.sdk_android.Core.Sdk;
import com.melmeza.sdk_android.Core.SdkStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class InvokeActionTest extends SdkTestBase {

    private ViewGroup content;

    @Before
    public void initialized() {
        initSdk(API_KEY);
        content = activity.findViewById(android.R.id.content);
    }

    /**
     * Returns the child the call appended to the content frame, or null when the child count did
     * not grow, meaning no popup was shown.
     */
    private View invoke(String context) {
        int views = content.getChildCount();
        Sdk.getInstance().invokeAction(activity, context, onComplete);
        return content.getChildCount() > views ? content.getChildAt(views) : null;
    }

    private static void logIn() {
        SdkStorage.save(Config.getStringBy("storageUserIsLoggedIn"), "true");
    }

    private static void touch(View view, int action, long downTime, long time, float y) {
        // One pointer at x 100 and the given y; a gesture's events share downTime, as in a real
        // touch stream.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, 100, y, 0));
    }

    private static void tap(View view) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, down, down, 100);
        touch(view, MotionEvent.ACTION_UP, down, down + 50, 100);
    }

    private static void swipeUp(View view) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, down, down, 300);
        // y falls 300, 200, 100 within 20 ms: upward and purely vertical, so OnSwipeTouchListener
        // reports a swipe up.
        touch(view, MotionEvent.ACTION_MOVE, down, down + 10, 200);
        touch(view, MotionEvent.ACTION_UP, down, down + 20, 100);
    }

    @Test
    public void welcomeShowsThePointsAndClosesAfterFiveSeconds() {
        // The fifth comma-separated field, 42, is what the popup shows as points.
        SdkStorage.save(Config.getStringBy("storageUserData"), "1,2,3,4,42,1,1");
        View popup = invoke("CONTEXT_TITLE_SCREEN");
        assertEquals("42 pts", ((TextView) popup.findViewById(R.id.ptsView)).getText().toString());
        assertNotNull(popup.findViewById(R.id.contentView));
        // The count already includes initSdk's OnComplete; the popup's own must not come by 4.9 s
        // and must come by 5.9 s.
        idleFor(4900);
        assertEquals(1, completions());
        idleFor(1000);
        assertEquals(2, completions());
        assertNull(popup.getParent());
    }

    @Test
    public void theContextAndLoginPickThePopup() {
        assertNotNull(invoke("CONTEXT_LEVEL_COMPLETE").findViewById(R.id.contentView));
        idleFor(6000);
        logIn();
        assertNull(invoke("CONTEXT_TITLE_SCREEN"));
        assertNull(invoke("CONTEXT_UNKNOWN"));
        View wellPlayed = invoke("CONTEXT_LEVEL_COMPLETE");
        assertNull(wellPlayed.findViewById(R.id.contentView));
        assertNotNull(wellPlayed.findViewById(R.id.ptsView));
        idleFor(6000);
        // Five in all: initSdk, the two popups' closes, and the title-screen and unknown-context
        // calls, which show nothing after login.
        await(() -> completions() == 5);
    }

    @Test
    public void anUpwardSwipeClosesThePopup() {
        swipeUp(invoke("CONTEXT_TITLE_SCREEN").findViewById(R.id.container));
        idleFor(1000);
        // By 1 s the swipe has ended the popup, well before its 5 s timer.
        assertEquals(2, completions());
    }

    @Test
    public void aTapOpensTheLoginOrTheVoucherShopPage() {
        for (String page : new String[]{"LOGIN", "VOUCHERSHOP"}) {
            tap(invoke("CONTEXT_LEVEL_COMPLETE").findViewById(R.id.container));
            idleFor(1500);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(page, intent.getStringExtra("INTENT_TYPE"));
            idleFor(6000);
            // After a tap no OnComplete follows even 6 s later, so the count stays at initSdk's
            // one; the logged-out pass opens LOGIN, the pass after logIn opens VOUCHERSHOP.
            assertEquals(1, completions());
            logIn();
        }
    }

    @Test
    public void aTapOrASwipeNearTheTimedCloseEndsThePopupOnce() {
        View container = invoke("CONTEXT_TITLE_SCREEN").findViewById(R.id.container);
        idleFor(4800);
        tap(container);
        idleFor(6000);
        assertEquals("LOGIN", shadowOf(activity).getNextStartedActivity().getStringExtra("INTENT_TYPE"));
        // A tap at 4.8 s opens the page, and the timed close that follows adds no OnComplete, so
        // the popup ends once.
        assertEquals(1, completions());

        View closing = invoke("CONTEXT_TITLE_SCREEN").findViewById(R.id.container);
        new Handler(Looper.getMainLooper()).postDelayed(() -> swipeUp(closing), 5000); // as the timed close starts
        idleFor(6000);
        // The swipe at 5 s and the timed close together add exactly one OnComplete.
        assertEquals(2, completions());
    }

    @Test
    public void aSecondCallWhileAPopupIsUpCompletesAtOnce() {
        invoke("CONTEXT_TITLE_SCREEN");
        Sdk.getInstance().invokeAction(activity, "CONTEXT_LEVEL_COMPLETE", () -> events.add("second"));
        assertEquals(Arrays.asList("complete", "second"), events);
        idleFor(6000);
        assertEquals(Arrays.asList("complete", "second", "complete"), events);
    }
}
