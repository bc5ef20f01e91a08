/*
 * Robolectric tests of AppActivity's start-up, splash and lifecycle, built on AppTestBase, which
 * starts the activity before each test and gathers the script lines passed to evalString. They
 * check that onCreate sets the static activity and clipboard, shows the splash with its two
 * drawables and initialises the wrappers. They also check that a notification click delivered
 * while the game runs reaches the script exactly once, and that rotation keeps the same activity
 * without a splash.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.TalraNex.FShIOEkR.R;
import com.brinomex.privates.push.api.NotificationMessage;
import com.cocos.game.sdk.GoogleSDKWrapper;
import com.cocos.game.sdk.JGPushReceiver;
import com.cocos.game.sdk.JGPushSDKWrapper;
import com.cocos.game.tools.TSJHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AppActivityTest extends AppTestBase {

    private ViewGroup content() {
        return activity.findViewById(android.R.id.content);
    }

    @Test
    public void startShowsSplashInitialisesWrappersAndHideSplashRemovesIt() {
        assertSame(activity, AppActivity.mActivity);
        assertNotNull(AppActivity.mclipboard);
        // The splash is the content view's last child because addContentView appends it after the
        // engine's view.
        ImageView splash = (ImageView) content().getChildAt(content().getChildCount() - 1);
        assertEquals(R.drawable.splogo, shadowOf(splash.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.spbj, shadowOf(splash.getBackground()).getCreatedFromResId());

        // Every wrapper was initialised: each answers instead of failing for want of init.
        JGPushSDKWrapper.getRegistrationId("window.onRegId(%s)");
        GoogleSDKWrapper.queryPurchases("inapp", "window.onPurchases(%s)");
        TSJHelper.hideSplash();
        // scripts() idles the main looper, which runs the posted splash removal and any queued
        // script callbacks.
        scripts();

        assertNull(splash.getParent());
        // The registration id must be non-empty, so the line is longer than the call with nothing
        // between the parentheses.
        assertTrue(awaitScript("window.onRegId(").length() > "window.onRegId()".length());
        awaitScript("window.onPurchases(");
    }

    @Test
    public void notificationClickWhileGameRunsReachesTheScriptOnce() {
        JGPushSDKWrapper.addPushEventListener("window.onPush(%s)");
        new JGPushReceiver().onNotificationClicked(activity, new NotificationMessage("msg-200", "T", "C", null));
        // The system hands the click's intent to the running singleTask activity.
        controller.newIntent(shadowOf(activity).getNextStartedActivity());

        long clicks = scripts().stream()
                .filter(line -> line.startsWith("window.onPush(") && line.contains("msg-200")).count();
        // Exactly one event: the click must not be reported both by the receiver and again through
        // the new intent.
        assertEquals(1, clicks);
    }

    @Test
    public void rotationKeepsTheRunningGameWithoutSplash() {
        TSJHelper.hideSplash();
        scripts();
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();

        // Getting the same instance back after configurationChange shows the activity handles the
        // change itself rather than being recreated. onCreate therefore does not run again to add
        // a second splash.
        assertSame(activity, controller.get());
        assertSame(activity, AppActivity.mActivity);
        for (int i = 0; i < content().getChildCount(); i++) {
            assertFalse(content().getChildAt(i) instanceof ImageView);
        }
    }
}
