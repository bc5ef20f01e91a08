/*
 * Robolectric tests of JGPushSDKWrapper and JGPushReceiver. Wrapper calls reach the push SDK,
 * whose settings are read back from its shared preferences, and SDK events reach the script as
 * JSON through the format string registered with addPushEventListener. Tag and alias requests are
 * answered with an iResCode and the request's sequence number. The tests feed receiver messages
 * with chosen sequence numbers to show which replies are kept. Before each test the wrapper's
 * static context, listener and pending launch event are cleared, so AppActivity's init runs again
 * against the new Application.
 */
package com.cocos.game.sdk;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;

import com.brinomex.privates.push.api.AliasMessage;
import com.brinomex.privates.push.api.CustomMessage;
import com.brinomex.privates.push.api.InAppMessage;
import com.brinomex.privates.push.api.NotificationMessage;
import com.brinomex.privates.push.api.TagMessage;
import com.cocos.game.AppActivity;
import com.cocos.game.AppTestBase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class JGPushSDKWrapperTest extends AppTestBase {
    /**
     * Listener format string: each push event arrives as window.onPush({...}).
     */
    private static final String PUSH = "window.onPush(%s)";
    /**
     * Start of a click event's JSON. Expected values append the message JSON and a closing brace.
     */
    private static final String CLICK = "{\"eventType\":\"onNotificationClicked\",\"message\":";

    @Before
    @Override
    public void startApp() throws Exception {
        // The wrapper's statics outlive each test's Application: clear them so AppActivity's init runs afresh.
        clear("sContext", "sPushEventCallback", "sPendingLaunchEvent");
        super.startApp();
    }

    private static void clear(String... fields) throws Exception {
        for (String name : fields) {
            Field field = JGPushSDKWrapper.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** What the script received through callback, one value per call, in order. */
    private static List<String> answers(String callback) {
        // The prefix is everything before %s, for example "window.onTags(". Each value is the text
        // between it and the final parenthesis, kept in log order.
        String prefix = callback.substring(0, callback.indexOf('%'));
        List<String> values = new ArrayList<>();
        for (String line : scripts()) {
            if (line.startsWith(prefix)) {
                values.add(line.substring(prefix.length(), line.length() - 1));
            }
        }
        return values;
    }

    private static String result(int code, int seq) {
        // Expected answer for a tag or alias request: result(0, 12) gives {"iResCode":0,"seq":12}.
        return "{\"iResCode\":" + code + ",\"seq\":" + seq + "}";
    }

    private SharedPreferences prefs() {
        // The push SDK keeps its settings in this preferences file, so the tests read them back
        // from here.
        return activity.getSharedPreferences("brinomex_privates", Context.MODE_PRIVATE);
    }

    @Test
    public void appActivityStartsPushWithStableIdOnOffStatusAndSettingsScreen() {
        JGPushSDKWrapper.addPushEventListener(PUSH);
        JGPushSDKWrapper.getRegistrationId("window.onRegId(%s)");
        // Asked twice, the id must be the same both times and 64 lowercase hex digits long.
        JGPushSDKWrapper.getRegistrationId("window.onRegId(%s)");
        // Turning push off and then on reaches the listener as connect status false, then true.
        JGPushSDKWrapper.turnOffPush();
        JGPushSDKWrapper.turnOnPush();
        JGPushSDKWrapper.goToAppNotificationSettings();

        List<String> ids = answers("window.onRegId(%s)");
        assertEquals(2, ids.size());
        assertTrue(ids.get(0), ids.get(0).matches("[0-9a-f]{64}"));
        assertEquals(ids.get(0), ids.get(1));
        assertEquals(asList("{\"eventType\":\"onConnectStatus\",\"connected\":false}",
                "{\"eventType\":\"onConnectStatus\",\"connected\":true}"), answers(PUSH));
        Intent settings = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void settingsReachTheSdkAndLanguageIsAnswered() {
        // Singapore was stored by AppActivity's init before any call here.
        assertEquals("Singapore", prefs().getString("site_name", null));
        JGPushSDKWrapper.setSiteName("Tokyo");
        // An empty site name is ignored, so Tokyo stays.
        JGPushSDKWrapper.setSiteName("");
        assertEquals("Tokyo", prefs().getString("site_name", null));
        JGPushSDKWrapper.setDebugMode(true);
        assertTrue(prefs().getBoolean("debug", false));
        JGPushSDKWrapper.setDebugMode(false);
        assertFalse(prefs().getBoolean("debug", true));
        JGPushSDKWrapper.setBadge(3);
        assertEquals(3, prefs().getInt("badge", -1));

        JGPushSDKWrapper.setNotificationShowTime(9, 21, "[1,2,3]");
        // The weekdays are stored as Java list text, so [1,2,3] becomes "[1, 2, 3]".
        assertEquals("[1, 2, 3]", prefs().getString("show_week_days", null));
        assertEquals(21, prefs().getInt("show_end_hour", -1));
        // One non-numeric weekday drops the list: every day then.
        JGPushSDKWrapper.setNotificationShowTime(8, 20, "[1,\"x\"]");
        assertEquals(8, prefs().getInt("show_begin_hour", -1));
        assertFalse(prefs().contains("show_week_days"));
        JGPushSDKWrapper.resetNotificationShowTime();
        // The reset calls remove the keys rather than storing default values.
        assertFalse(prefs().contains("show_begin_hour"));

        JGPushSDKWrapper.setNotificationSilenceTime(22, 30, 7, 15);
        assertEquals(asList(22, 30, 7, 15), asList(prefs().getInt("silence_start_hour", -1),
                prefs().getInt("silence_start_minute", -1), prefs().getInt("silence_end_hour", -1),
                prefs().getInt("silence_end_minute", -1)));
        JGPushSDKWrapper.resetNotificationSilenceTime();
        assertFalse(prefs().contains("silence_start_hour"));

        JGPushSDKWrapper.reportUserLanguage("fr", "window.onLang(%s)");
        assertEquals("fr", prefs().getString("user_language", null));
        // Once the language is stored, the script is answered with 0.
        assertEquals(asList("0"), answers("window.onLang(%s)"));
    }

    @Test
    public void tagRequestsAreAnsweredOncePerSequenceByKind() throws Exception {
        String tags = "window.onTags(%s)";
        String all = "window.onAllTags(%s)";
        String valid = "window.onValidTag(%s)";
        JGPushSDKWrapper.addTags("[\"b\",\"a\"]", tags);
        // Each SDK request takes the next sequence number. The first addTags answer gives the
        // starting seq, and the calls below use seq+1, seq+2 and so on.
        int seq = new JSONObject(answers(tags).get(0)).getInt("seq");
        JGPushSDKWrapper.getAllTags(all);
        // The SDK fails this query (the next sequence); its own later reply for it is dropped.
        new JGPushReceiver().onTagMessage(activity, new TagMessage(seq + 1, 1, new String[]{"a"}, false));
        JGPushSDKWrapper.getAllTags(all);
        JGPushSDKWrapper.setTags("[\"c\",\"d\"]", tags);
        JGPushSDKWrapper.deleteTags("[\"c\"]", tags);
        JGPushSDKWrapper.addTags("[\"e\",\"\"]", tags);
        JGPushSDKWrapper.validTag("d", valid);
        JGPushSDKWrapper.validTag("c", valid);
        JGPushSDKWrapper.getAllTags(all);
        JGPushSDKWrapper.cleanTags(tags);
        JGPushSDKWrapper.getAllTags(all);

        // Trace: addTags is seq and the two getAllTags calls are seq+1 and seq+2. setTags is seq+3
        // and deleteTags seq+4. addTags with an empty tag is seq+5 and fails with code 1. The
        // validTag calls are seq+6 and seq+7, getAllTags seq+8 and cleanTags seq+9.
        assertEquals(asList(result(0, seq), result(0, seq + 3), result(0, seq + 4), result(1, seq + 5),
                result(0, seq + 9)), answers(tags));
        // The failed query answers []. The next lists a, b sorted, though they were added as b, a.
        // After setting c, d and deleting c only d remains, since the failing addTags added no e.
        // cleanTags then leaves none.
        assertEquals(asList("[]", "[\"a\",\"b\"]", "[\"d\"]", "[]"), answers(all));
        assertEquals(asList("true", "false"), answers(valid));
        // Empty or unreadable lists are answered without an SDK request.
        JGPushSDKWrapper.addTags("[]", tags);
        JGPushSDKWrapper.setTags("not json", tags);
        JGPushSDKWrapper.deleteTags(null, tags);
        // These are the 6th to 8th tag answers. They carry seq 0 because no SDK request was made
        // for them.
        assertEquals(Collections.nCopies(3, result(0, 0)), answers(tags).subList(5, 8));
    }

    @Test
    public void aliasIsSetReadAndDeleted() throws Exception {
        String set = "window.onAliasSet(%s)";
        String get = "window.onAlias(%s)";
        JGPushSDKWrapper.setAlias("bob", set);
        int seq = new JSONObject(answers(set).get(0)).getInt("seq");
        JGPushSDKWrapper.getAlias(get);
        // The SDK fails this query (the next sequence): no alias, and its own later reply is dropped.
        new JGPushReceiver().onAliasMessage(activity, new AliasMessage(seq + 1, 1, "bob"));
        JGPushSDKWrapper.getAlias(get);
        JGPushSDKWrapper.setAlias("", set);
        JGPushSDKWrapper.deleteAlias(set);
        JGPushSDKWrapper.getAlias(get);

        // Trace: setAlias bob is seq. The getAlias calls are seq+1, which failed and answered "",
        // and seq+2, which answered bob. setAlias with an empty alias is seq+3 and answers code 1.
        // deleteAlias is seq+4, and the last getAlias, seq+5, answers "" after the delete.
        assertEquals(asList(result(0, seq), result(1, seq + 3), result(0, seq + 4)), answers(set));
        assertEquals(asList("", "bob", ""), answers(get));
    }

    @Test
    public void receiverEventsReachTheListenerAsJson() {
        JGPushSDKWrapper.addPushEventListener(PUSH);
        JGPushReceiver receiver = new JGPushReceiver();
        Bundle extras = new Bundle();
        // Extras values are sent as strings, so the int 5 appears as "5".
        extras.putInt("n", 5);
        receiver.onNotificationArrived(activity, new NotificationMessage("m1", "T", "C", extras));
        // Null message fields become "" and null extras become {}.
        receiver.onNotificationUnShow(activity, new NotificationMessage(null, null, null, null));
        // A null message is sent as an empty object.
        receiver.onNotificationDeleted(activity, null);
        receiver.onCustomMessage(activity, new CustomMessage("c1", "hi", null));
        // A click text that is JSON, here {"a":1}, is sent as a nested object. Plain text such as
        // "go" and the raw extras stay strings, and null extras are left out.
        receiver.onInAppMessageShow(activity, new InAppMessage("i1", "home", "x", "{\"a\":1}", "raw"));
        receiver.onInAppMessageClick(activity, new InAppMessage("i2", null, null, "go", null));
        receiver.onConnectStatus(activity, true);
        receiver.onNotificationStatus(activity, false);

        assertEquals(asList(
                "{\"eventType\":\"onNotificationArrived\",\"message\":"
                        + "{\"messageId\":\"m1\",\"title\":\"T\",\"content\":\"C\",\"extras\":{\"n\":\"5\"}}}",
                "{\"eventType\":\"onNotificationUnShow\",\"message\":"
                        + "{\"messageId\":\"\",\"title\":\"\",\"content\":\"\",\"extras\":{}}}",
                "{\"eventType\":\"onNotificationDeleted\",\"message\":{}}",
                "{\"eventType\":\"onCustomMessage\",\"message\":{\"messageId\":\"c1\",\"content\":\"hi\",\"extras\":{}}}",
                "{\"eventType\":\"onInAppMessageShow\",\"message\":"
                        + "{\"messageId\":\"i1\",\"title\":\"home\",\"content\":\"x\",\"click\":{\"a\":1},\"extras\":\"raw\"}}",
                "{\"eventType\":\"onInAppMessageClick\",\"message\":"
                        + "{\"messageId\":\"i2\",\"title\":\"\",\"content\":\"\",\"click\":\"go\"}}",
                "{\"eventType\":\"onConnectStatus\",\"connected\":true}",
                "{\"eventType\":\"onNotificationStatus\",\"enabled\":false}"), answers(PUSH));
    }

    @Test
    public void clickBeforeListenerBringsAppUpAndLatestIsDeliveredOnce() {
        JGPushReceiver receiver = new JGPushReceiver();
        // With no listener registered, the connect status is not reported and the clicks do not
        // reach the script yet.
        receiver.onConnectStatus(activity, true);
        receiver.onNotificationClicked(activity, new NotificationMessage("m1", "T", "C", null));
        // A click with no listener starts AppActivity with flags that bring an existing instance
        // to the front, carrying the message as message_json.
        Intent front = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), front.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        assertEquals(flags, front.getFlags() & flags);
        assertEquals("{\"messageId\":\"m1\",\"title\":\"T\",\"content\":\"C\",\"extras\":{}}",
                front.getStringExtra("message_json"));
        // A second click before any listener replaces the pending one.
        receiver.onNotificationClicked(activity, new NotificationMessage("m2", "T", "C", null));
        assertEquals(Collections.emptyList(), answers(PUSH));

        JGPushSDKWrapper.addPushEventListener(PUSH);
        // Registering twice delivers the pending click only once, and only the latest one, m2. The
        // earlier connect status is not replayed.
        JGPushSDKWrapper.addPushEventListener(PUSH);
        assertEquals(asList(CLICK + "{\"messageId\":\"m2\",\"title\":\"T\",\"content\":\"C\",\"extras\":{}}}"),
                answers(PUSH));
    }

    @Test
    public void launchIntentMessageBecomesClickEvent() {
        // A new AppActivity started with message_json keeps that click pending. The broken JSON
        // and the intent without extras below leave it in place, so the listener receives 7 first.
        Robolectric.buildActivity(AppActivity.class,
                new Intent(activity, AppActivity.class).putExtra("message_json", "{\"id\":\"7\"}")).setup();
        JGPushSDKWrapper.handleLaunchIntent(new Intent().putExtra("message_json", "{broken"));
        JGPushSDKWrapper.handleLaunchIntent(new Intent());
        JGPushSDKWrapper.addPushEventListener(PUSH);
        // The message is also read from the "message" key, or from JMessageExtra when
        // MTMessageExtra is present.
        JGPushSDKWrapper.handleLaunchIntent(new Intent().putExtra("message", "{\"id\":\"8\"}"));
        JGPushSDKWrapper.handleLaunchIntent(
                new Intent().putExtra("MTMessageExtra", 5).putExtra("JMessageExtra", "{\"id\":\"9\"}"));

        assertEquals(asList(CLICK + "{\"id\":\"7\"}}", CLICK + "{\"id\":\"8\"}}", CLICK + "{\"id\":\"9\"}}"),
                answers(PUSH));
    }

    @Test
    public void callsBeforeInitThrowButMobileNumberAnswersEmpty() throws Exception {
        // With sContext cleared, calls that need the SDK throw IllegalStateException, while
        // setMobileNumber answers "" instead.
        clear("sContext");
        assertThrows(IllegalStateException.class, () -> JGPushSDKWrapper.getRegistrationId("window.onRegId(%s)"));
        assertThrows(IllegalStateException.class, () -> JGPushSDKWrapper.addTags("[]", "window.onTags(%s)"));
        JGPushSDKWrapper.setMobileNumber("+6512345678", "window.onMobile(%s)");
        assertEquals(asList(""), answers("window.onMobile(%s)"));
    }
}
