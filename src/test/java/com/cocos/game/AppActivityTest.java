package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.TalraNex.FShIOEkR.R;
import com.cocos.game.sdk.GoogleSDKWrapper;
import com.cocos.game.sdk.JGPushSDKWrapper;
import com.cocos.game.tools.TSJHelper;

import org.junit.Test;

public class AppActivityTest extends AppTestBase {

    private ViewGroup content() {
        return activity.findViewById(android.R.id.content);
    }

    @Test
    public void startShowsSplashInitialisesWrappersAndHideSplashRemovesIt() {
        assertSame(activity, AppActivity.mActivity);
        assertNotNull(AppActivity.mclipboard);
        ImageView splash = (ImageView) content().getChildAt(content().getChildCount() - 1);
        assertEquals(R.drawable.splogo, shadowOf(splash.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.spbj, shadowOf(splash.getBackground()).getCreatedFromResId());

        // Every wrapper was initialised: each answers instead of failing for want of init.
        JGPushSDKWrapper.getRegistrationId("window.onRegId(%s)");
        GoogleSDKWrapper.queryPurchases("inapp", "window.onPurchases(%s)");
        TSJHelper.hideSplash();
        scripts();

        assertNull(splash.getParent());
        assertTrue(awaitScript("window.onRegId(").length() > "window.onRegId()".length());
        awaitScript("window.onPurchases(");
    }

    @Test
    public void newIntentWithPushMessageReachesTheListener() {
        JGPushSDKWrapper.addPushEventListener("window.onPush(%s)");
        activity.onNewIntent(new Intent().putExtra("message_json", "{\"msgId\":\"7\"}"));
        assertTrue(awaitScript("window.onPush(").contains("onNotificationClicked"));
    }
}
