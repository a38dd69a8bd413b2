package com.melmeza.sdk_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import com.melmeza.sdk_android.Core.Sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkTest extends SdkTestBase {

    @Test
    public void initSdkLogsTheDeviceInAndStoresTokenAndUserData() {
        initSdk(API_KEY);
        assertEquals(1, completions());
        assertFalse(stored("storageUserToken").isEmpty());
        assertEquals(7, stored("storageUserData").split(",").length);
    }

    @Test
    public void emptyApiKeyEndsInOnComplete() {
        initSdk("");
        assertEquals(1, completions());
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
}
