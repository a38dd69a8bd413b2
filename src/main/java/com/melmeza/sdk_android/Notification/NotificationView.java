/*
 * Shows one in-app popup at a time, slid down from the top of an activity's content view, with the
 * user's point total and, for the welcome type, a short text. All state is static: the popup and
 * its views live in class fields from show until removePopup clears them, and a non-null popupView
 * is what blocks a second show. A timer or a swipe-up goes through close, which slides the popup
 * back, removes it and calls the stored callback; a tap instead grows it almost to full screen,
 * opens the web dialog and removes the popup a second later.
 */
package com.melmeza.sdk_android.Notification;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.sdk_android.Callbacks.ShowFragmentCallback;
import com.melmeza.sdk_android.Config.Config;
import com.melmeza.sdk_android.Core.SdkStorage;
import com.melmeza.sdk_android.R;
import com.melmeza.sdk_android.Utils.OnSwipeTouchListener;
import com.melmeza.sdk_android.Utils.SdkUtils;

import java.util.Arrays;
import java.util.List;

public class NotificationView {

    /**
     * Top margin of the container in dp as laid out before the slide, restored by close.
     */
    private static int initial_pos;
    private static Activity activity;
    private static ViewGroup rootLayout;
    private static View popupView;
    private static RelativeLayout popupRootLayout;
    private static View layout_container;
    private static ImageView iconView;
    private static TextView ptsView;
    private static TextView contentView;
    /**
     * Callback of the show call that created the current popup; close completes it, while the tap
     * path passes it on to the web dialog instead.
     */
    private static ShowFragmentCallback callback;
    /**
     * Posted by show to close the popup 5 seconds later, unless close or a tap has already removed
     * it from the handler.
     */
    private static Runnable ClosePopupRunnable = new Runnable() {
        public void run() {
            Log.d("PvNotificationView", "+OK -  ClosePopupRunnable");
            close();
        }
    };

    /**
     * Posted 1 second after the expanded popup opens the web dialog; it removes the views with no
     * animation and no call to callback.
     */
    private static Runnable RemovePopupRunnable = new Runnable() {
        public void run() {
            Log.d("PvNotificationView", "+OK -  RemovePopupRunnable");
            removePopup();
        }
    };

    /**
     * Created when the class is loaded, so it binds to the looper of that thread; the delayed
     * runnables run there.
     */
    private static Handler postDelayHandler = new Handler();

    /**
     * Needs an activity with a content view, and the callback must be non-null, as both the busy
     * path and close call it.
     */
    public static void show(Activity externActivity, String popupType, final ShowFragmentCallback externCallback)  {
        Log.d("PvNotificationView", "+OK - show. popupType: " + popupType);

        // A second show while a popup is up returns at once and notifies its own caller.
        if(popupView != null) {
            Log.d("PvNotificationView", "+ERR - show. Another instance is opened.");
            externCallback.onComplete("");
            return;
        }

        activity = externActivity;
        callback = externCallback;

        rootLayout = activity.findViewById(android.R.id.content);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //Get vp from userdata
        List<String> userData = Arrays.asList(SdkStorage.get(Config.getStringBy("storageUserData")).split(","));
        String vp;
        try {
            vp = userData.get(Config.getIntBy("usDataVpTotal"));
        } catch (Exception e) {
            Log.d("PvNotificationView", "+ERR - getVp. Userdata is not valid err: "+e.toString());
            vp = "0";
        }


        // Only WELCOME and WELL_PLAYED inflate a view. The code below needs popupView,
        // popupRootLayout and layout_container to be set.
        switch (popupType) {
            case "WELCOME":
                popupView = inflater.inflate(R.layout.pv_welcome_notification, rootLayout, false);
                popupRootLayout = popupView.findViewById(R.id.root);
                layout_container = popupView.findViewById(R.id.container);
                iconView = popupView.findViewById(R.id.iconView);

                ptsView = popupView.findViewById(R.id.ptsView);
                // Shown as, for example, "120 pts", using the raw text from storage.
                ptsView.setText(vp + " pts");

                contentView = popupView.findViewById(R.id.contentView);
                // The bold tag and br make a heading line with the app's name above the tagline.
                String welcome_confirm = "<b>Get rewards in "+ SdkUtils.getApplicationName(activity)+"</b><br>Play & earn points for real rewards";
                contentView.setText(Html.fromHtml(welcome_confirm));
                break;
            case "WELL_PLAYED":
                popupView = inflater.inflate(R.layout.pv_wellplayed_notification, rootLayout, false);
                popupRootLayout = popupView.findViewById(R.id.root);
                layout_container = popupView.findViewById(R.id.container);
                iconView = popupView.findViewById(R.id.iconView);
                ptsView = popupView.findViewById(R.id.ptsView);
                ptsView.setText(vp+" pts");
                break;
        }


        Log.d("PvNotificationView", "+OK - show. layout.getHeight(): "+popupRootLayout.getHeight()+"layout_container.getHeight(): " +
                layout_container.getHeight()+ "" +
                "popupView.getHeight(): " +
                popupView.getHeight()+"rootLayout.getHeight(): "+rootLayout.getHeight());

        // Inflated with attachToRoot false, so the popup is attached only here, as the last child
        // of the content view.
        rootLayout.addView(popupView);

        final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) layout_container.getLayoutParams();

        // Saved in dp, the unit the animations use, so close() can slide back to the same margin.
        initial_pos = (int) SdkUtils.dpFromPx(activity, layoutParams.topMargin);
        // Animates the top margin in dp from the saved position to 20 over the animator's default
        // duration; a margin of -120 dp would climb to 20, bringing the popup into view from
        // above.
        final ValueAnimator slideAnimation = ValueAnimator.ofInt(initial_pos, 20);
        slideAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                // Each frame converts back to pixels for the layout params, and requestLayout
                // makes the new margin take effect.
                layoutParams.topMargin =  (int) SdkUtils.pxFromDp(activity, value);
                layout_container.requestLayout();
            }
        });
        slideAnimation.start();

        // OnSwipeTouchListener gets the activity; only its swipe-up and click hooks are overridden
        // here.
        layout_container.setOnTouchListener(new OnSwipeTouchListener(activity) {


            public void onSwipeUp() {
                Log.d("PvNotificationView", "+OK - onSwipeUp. Close popup");
                close();
            }

            public void onClick() {
                Log.d("PvNotificationView", "+OK -  OnClick. Expand popup");
                // The expanded popup leaves through the webview: no timed close, swipe or tap.
                postDelayHandler.removeCallbacks(ClosePopupRunnable);
                layout_container.setOnTouchListener(null);

                // Example: a 2400 px screen that dpFromPx gives as 800 dp makes the target 760 dp,
                // so the container grows from its current pixel height to the pixel value of 760
                // dp, leaving a 40 dp gap.
                int current_block_height_px = layout_container.getHeight();
                int screen_height_px = SdkUtils.getScreenHeight(activity);
                int new_block_height_dp = (int) SdkUtils.dpFromPx(activity, screen_height_px)-40;

                Log.d("PvNotificationView", "+OK -  OnClick." +
                        " current_block_height_px: "+current_block_height_px+
                        "  screen_height_px: "+screen_height_px+
                        " new_block_height_dp: "+new_block_height_dp);
                // WELL_PLAYED never sets contentView, so it is null for that type; the checks keep
                // the hiding from throwing.
                if (iconView != null) {
                    iconView.setVisibility(View.INVISIBLE);
                }
                if (ptsView != null) {
                    ptsView.setVisibility(View.INVISIBLE);
                }
                if (contentView != null) {
                    contentView.setVisibility(View.INVISIBLE);
                }

                ValueAnimator anim = ValueAnimator.ofInt(current_block_height_px, (int) SdkUtils.pxFromDp(activity, new_block_height_dp));
                anim.setDuration(400);

                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Integer value = (Integer) animation.getAnimatedValue();
                        Log.d("PvNotificationView", "+OK -  OnClick onAnimationUpdate value: "+value);
                        // Height is set in pixels straight from the animated value, unlike the
                        // margin animations that work in dp.
                        layout_container.getLayoutParams().height = value;
                        layout_container.requestLayout();
                    }
                });

                anim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        Log.d("PvNotificationView", "+OK - onAnimationStart");
                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        Log.d("PvNotificationView", "+OK - onAnimationEnd");
                        // Any non-empty stored login value counts as logged in and opens
                        // VOUCHERSHOP; an empty one opens LOGIN.
                        Boolean isUserLoggedIn = !SdkStorage.get(Config.getStringBy("storageUserIsLoggedIn")).isEmpty();
                        WebviewDialogActivity.showWebview(activity, (isUserLoggedIn ? "VOUCHERSHOP" : "LOGIN"), callback);
                        // The popup stays for one second under the opening dialog before its views
                        // are removed; popupView stays non-null until then, so show refuses new
                        // popups meanwhile.
                        postDelayHandler.postDelayed(RemovePopupRunnable, 1000);
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        Log.d("PvNotificationView", "+OK - onAnimationCancel");
                    }
                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        Log.d("PvNotificationView", "+OK - onAnimationRepeat");
                    }
                });
                anim.start();

            }
        });

        // Auto-close after 5 seconds. A swipe-up, a tap or a close that is already running clears
        // this post.
        postDelayHandler.postDelayed(ClosePopupRunnable, 5000);
    }

    /**
     * Reached from the 5 second timer or a swipe-up; it reverses the show slide and only then
     * clears the state and completes callback.
     */
    private static void close() {
        Log.d("PvNotificationView", "+OK - close. Close popup");
        // Removing the timed post first stops a swipe-up close from being followed by a second
        // close from the timer.
        postDelayHandler.removeCallbacks(ClosePopupRunnable);


        if(popupView==null)  {
            Log.d("PvNotificationView", "+OK -  close. Popup was already removed.");
            return;
        }

        final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)  layout_container.getLayoutParams();
        // A swipe during the closing animation must not start a second one.
        layout_container.setOnTouchListener(null);

        // Reverse of the show slide, from 20 dp back to initial_pos; with -120 the popup leaves
        // upward by 140 dp.
        final ValueAnimator slideAnimation = ValueAnimator.ofInt(20, initial_pos);
        slideAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                layoutParams.topMargin =  (int) SdkUtils.pxFromDp(activity, value);
                layout_container.requestLayout();
            }
        });
        slideAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {Log.d("PvNotificationView", "+OK - onAnimationStart");}
            @Override
            public void onAnimationEnd(Animator animation) {
                Log.d("PvNotificationView", "+OK - onAnimationEnd");
                // Views are removed before the callback runs, so the caller can call show again
                // from onComplete and it will not be refused.
                removePopup();
                callback.onComplete("");
            }
            @Override
            public void onAnimationCancel(Animator animation) {Log.d("PvNotificationView", "+OK - onAnimationCancel");}
            @Override
            public void onAnimationRepeat(Animator animation) { Log.d("PvNotificationView", "+OK - onAnimationRepeat");}
        });
        slideAnimation.start();
    }

    /**
     * Detaches the popup and clears every view field; setting popupView to null lets the next show
     * proceed, and the activity and callback fields are left as they were.
     */
    private static void removePopup() {
        Log.d("PvNotificationView", "+OK - removePopup");
        rootLayout.removeView(popupView);
        popupView = null;
        popupRootLayout = null;
        layout_container = null;
        iconView = null;
        ptsView = null;
        contentView = null;
    }
}
