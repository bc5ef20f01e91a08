/*
 * Bridges the push SDK and the script side: script calls these static methods, and the receiver
 * forwards SDK callbacks back in. initApplication, or init, must run first, because nearly every
 * API calls ensureContext and throws until an application context is stored. Tag and alias
 * requests register a callback name under an increasing sequence number and pass that number to
 * the SDK. onTagMessage and onAliasMessage look the number up when the reply arrives. Push events
 * become JSON objects sent through TSJHelper to the single listener set by addPushEventListener,
 * and only notification clicks are held back while no listener exists.
 */
package com.cocos.game.sdk;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import com.cocos.game.AppActivity;
import com.cocos.game.tools.TSJHelper;
import com.brinomex.privates.common.global.MTGlobal;
import com.brinomex.privates.core.api.MTCorePrivatesApi;
import com.brinomex.privates.push.api.AliasMessage;
import com.brinomex.privates.push.api.CustomMessage;
import com.brinomex.privates.push.api.InAppMessage;
import com.brinomex.privates.push.api.MTPushPrivatesApi;
import com.brinomex.privates.push.api.NotificationMessage;
import com.brinomex.privates.push.api.PlatformTokenMessage;
import com.brinomex.privates.push.api.TagMessage;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JGPushSDKWrapper {

    private static final String TAG = "JGPushSDKWrapper";

    private static final String APP_KEY = "YOUR_APP_KEY";
    private static final String APP_CHANNEL = "google_play";
    private static final String APP_SITE_NAME = "Singapore";
    private static final String NOTIFICATION_CHANNEL_ID = "brinomex_default";

    /**
     * Application context stored by initApplication. A non-null value means initialization has
     * been attempted, and ensureContext checks only this.
     */
    private static Context sContext;

    /**
     * Sequence counters for requests. Because incrementAndGet runs before use, the first tag
     * request gets 1001 and the first alias request gets 2001.
     */
    private static final AtomicInteger sTagSeq = new AtomicInteger(1000);
    private static final AtomicInteger sAliasSeq = new AtomicInteger(2000);

    /**
     * Pending tag requests keyed by sequence number, holding the callback name and how its reply
     * is formatted. registerTagCallback adds entries, and onTagMessage removes them when that
     * sequence comes back.
     */
    private static final SparseArray<String> sTagCallbacks = new SparseArray<>();
    private static final SparseArray<TagCallbackType> sTagCallbackTypes = new SparseArray<>();
    /**
     * Same pairing for alias requests, filled by registerAliasCallback and drained by
     * onAliasMessage.
     */
    private static final SparseArray<String> sAliasCallbacks = new SparseArray<>();
    private static final SparseArray<AliasCallbackType> sAliasCallbackTypes = new SparseArray<>();

    /**
     * One click event held until a listener registers. A newer click that arrives before then
     * replaces it.
     */
    private static JSONObject sPendingLaunchEvent;
    /**
     * Name of the script callback that receives every push event. It stays null until
     * addPushEventListener runs.
     */
    private static String sPushEventCallback;

    /**
     * Chooses how onTagMessage formats a reply: DEFAULT sends a code/sequence object, GET_ALL_TAGS
     * a JSON array of tags, and VALID_TAG the string true or false.
     */
    private enum TagCallbackType {
        DEFAULT,
        GET_ALL_TAGS,
        VALID_TAG
    }

    /**
     * GET_ALIAS replies with the alias string, while DEFAULT replies with the same code/sequence
     * object used for tags.
     */
    private enum AliasCallbackType {
        DEFAULT,
        GET_ALIAS
    }

    /**
     * Once a context has been stored, later calls return at once. The context is stored before the
     * SDK calls, so if one of them throws, the error is only logged, no retry happens on later
     * calls, and ensureContext still passes.
     */
    public static void initApplication(Context context) {
        if (sContext != null) {
            return;
        }
        sContext = context.getApplicationContext();
        try {
            // Debug mode follows the manifest's debuggable flag, and only such builds also force
            // the country code to US.
            boolean debug = isDebuggable(context);
            MTCorePrivatesApi.configAppKey(sContext, APP_KEY);
            MTCorePrivatesApi.configAppChannel(sContext, APP_CHANNEL);
            MTCorePrivatesApi.configAppSiteName(sContext, APP_SITE_NAME);
            MTCorePrivatesApi.configDebugMode(sContext, debug);
            if (debug) {
                MTGlobal.setCountryCode("US");
            }
            MTPushPrivatesApi.init(sContext);
            // Called after the SDK init call; it does nothing below Android 8.0.
            ensureNotificationChannel(sContext);
            Log.i(TAG, "BrinoMex push initialized, appKey=" + APP_KEY + ", site=" + APP_SITE_NAME);
        } catch (Exception e) {
            Log.e(TAG, "Init failed: " + e.getMessage(), e);
        }
    }

    /**
     * Initializes with the activity, then checks the intent that started it for a notification
     * payload.
     */
    public static void init(Activity activity) {
        initApplication(activity);
        handleLaunchIntent(activity, activity.getIntent());
    }

    /**
     * For callers without an activity; the two-argument version never reads the activity argument.
     */
    public static void handleLaunchIntent(Intent intent) {
        handleLaunchIntent(null, intent);
    }

    /**
     * Turns a notification payload found in the intent extras into an onNotificationClicked event.
     * A missing intent, a missing payload or an empty payload does nothing. A payload that is not
     * a JSON object is logged and dropped. Unlike most events, this one is cached when no listener
     * is registered yet.
     */
    public static void handleLaunchIntent(Activity activity, Intent intent) {
        if (intent == null) {
            return;
        }
        String messageJson = extractNotificationMessageJson(intent);
        if (messageJson == null || messageJson.isEmpty()) {
            return;
        }
        try {
            JSONObject event = new JSONObject();
            event.put("eventType", "onNotificationClicked");
            event.put("message", new JSONObject(messageJson));
            dispatchOrCacheEvent(event);
        } catch (JSONException e) {
            Log.e(TAG, "handleLaunchIntent parse error", e);
        }
    }

    /**
     * Sets the one listener for all events, replacing any earlier one. It then sends a click event
     * cached before registration and clears it, so that event is delivered once.
     */
    public static void addPushEventListener(String callback) {
        sPushEventCallback = callback;
        if (sPendingLaunchEvent != null) {
            dispatchEvent(sPendingLaunchEvent);
            sPendingLaunchEvent = null;
        }
    }

    public static void setDebugMode(boolean show) {
        ensureContext();
        MTCorePrivatesApi.configDebugMode(sContext, show);
    }

    public static void setSiteName(String siteName) {
        ensureContext();
        if (siteName != null && !siteName.isEmpty()) {
            MTCorePrivatesApi.configAppSiteName(sContext, siteName);
        }
    }

    /**
     * Replies at once through the callback, and a null registration ID is sent as an empty string.
     */
    public static void getRegistrationId(String callback) {
        ensureContext();
        String regId = MTCorePrivatesApi.getRegistrationId(sContext);
        callbackToTS(callback, regId == null ? "" : regId);
    }

    public static void turnOnPush() {
        ensureContext();
        MTPushPrivatesApi.turnOnPush(sContext);
    }

    public static void turnOffPush() {
        ensureContext();
        MTPushPrivatesApi.turnOffPush(sContext);
    }

    public static void goToAppNotificationSettings() {
        ensureContext();
        MTPushPrivatesApi.goToAppNotificationSettings(sContext);
    }

    /**
     * An empty list, or tag JSON that fails to parse, skips the SDK and replies at once with
     * iResCode 0 and seq 0. Otherwise the reply comes later through onTagMessage. For example, the
     * first tag request in the process uses seq 1001, and its callback receives
     * {"iResCode":<code>,"seq":1001}.
     */
    public static void addTags(String tagsJson, String callback) {
        ensureContext();
        String[] tags = parseTags(tagsJson);
        if (tags.length == 0) {
            callbackTagResult(callback, 0, 0);
            return;
        }
        int seq = registerTagCallback(callback, TagCallbackType.DEFAULT);
        MTPushPrivatesApi.addTag(sContext, seq, tags);
    }

    /**
     * Same flow as addTags, but the parsed tags go to updateTag.
     */
    public static void setTags(String tagsJson, String callback) {
        ensureContext();
        String[] tags = parseTags(tagsJson);
        if (tags.length == 0) {
            callbackTagResult(callback, 0, 0);
            return;
        }
        int seq = registerTagCallback(callback, TagCallbackType.DEFAULT);
        MTPushPrivatesApi.updateTag(sContext, seq, tags);
    }

    /**
     * Same flow as addTags, passing the tags to deleteTag.
     */
    public static void deleteTags(String tagsJson, String callback) {
        ensureContext();
        String[] tags = parseTags(tagsJson);
        if (tags.length == 0) {
            callbackTagResult(callback, 0, 0);
            return;
        }
        int seq = registerTagCallback(callback, TagCallbackType.DEFAULT);
        MTPushPrivatesApi.deleteTag(sContext, seq, tags);
    }

    /**
     * There is no tag list to check, so this always reaches the SDK, and the reply arrives through
     * onTagMessage as a code/sequence object.
     */
    public static void cleanTags(String callback) {
        ensureContext();
        int seq = registerTagCallback(callback, TagCallbackType.DEFAULT);
        MTPushPrivatesApi.deleteAllTag(sContext, seq);
    }

    /**
     * The reply is a JSON array string of tags, or "[]" when the SDK reports a non-zero code.
     */
    public static void getAllTags(String callback) {
        ensureContext();
        int seq = registerTagCallback(callback, TagCallbackType.GET_ALL_TAGS);
        MTPushPrivatesApi.queryAllTag(sContext, seq);
    }

    /**
     * A null tag is sent as an empty string. The callback later gets "true" only if the SDK
     * returns code 0 and marks the tag valid.
     */
    public static void validTag(String tag, String callback) {
        ensureContext();
        int seq = registerTagCallback(callback, TagCallbackType.VALID_TAG);
        MTPushPrivatesApi.queryTag(sContext, seq, tag == null ? "" : tag);
    }

    /**
     * A null alias is sent as an empty string, and the reply reaches the callback through
     * onAliasMessage as a code/sequence object.
     */
    public static void setAlias(String alias, String callback) {
        ensureContext();
        int seq = registerAliasCallback(callback, AliasCallbackType.DEFAULT);
        MTPushPrivatesApi.setAlias(sContext, seq, alias == null ? "" : alias);
    }

    /**
     * The callback later receives the alias, or an empty string when the code is non-zero or no
     * alias is returned.
     */
    public static void getAlias(String callback) {
        ensureContext();
        int seq = registerAliasCallback(callback, AliasCallbackType.GET_ALIAS);
        MTPushPrivatesApi.getAlias(sContext, seq);
    }

    public static void deleteAlias(String callback) {
        ensureContext();
        int seq = registerAliasCallback(callback, AliasCallbackType.DEFAULT);
        MTPushPrivatesApi.clearAlias(sContext, seq);
    }

    public static void setBadge(int badge) {
        ensureContext();
        MTPushPrivatesApi.setNotificationBadge(sContext, badge);
    }

    /**
     * Week days arrive as a JSON array of integers, for example "[1,3,5]". An empty, null or
     * unparsable array selects the SDK overload without week days.
     */
    public static void setNotificationShowTime(int beginHour, int endHour, String weekDaysJson) {
        ensureContext();
        int[] weekDays = parseWeekDays(weekDaysJson);
        if (weekDays.length == 0) {
            MTPushPrivatesApi.setNotificationShowTime(sContext, beginHour, endHour);
        } else {
            MTPushPrivatesApi.setNotificationShowTime(sContext, beginHour, endHour, weekDays);
        }
    }

    public static void resetNotificationShowTime() {
        ensureContext();
        MTPushPrivatesApi.resetNotificationShowTime(sContext);
    }

    public static void setNotificationSilenceTime(int startHour, int startMinute, int endHour, int endMinute) {
        ensureContext();
        MTPushPrivatesApi.setNotificationSilenceTime(sContext, startHour, startMinute, endHour, endMinute);
    }

    public static void resetNotificationSilenceTime() {
        ensureContext();
        MTPushPrivatesApi.resetNotificationSilenceTime(sContext);
    }

    public static void setMobileNumber(String mobileNumber, String callback) {
        Log.w(TAG, "setMobileNumber is not exposed in current BrinoMex Android SDK wrapper");
        callbackToTS(callback, "");
    }

    /**
     * Replies "0" right after handing the language to the SDK, without waiting for any result; a
     * null language is sent as an empty string.
     */
    public static void reportUserLanguage(String language, String callback) {
        ensureContext();
        MTPushPrivatesApi.configUserLanguage(sContext, language == null ? "" : language);
        callbackToTS(callback, "0");
    }

    /**
     * Sends an SDK tag reply to the callback registered under its sequence. Both map entries are
     * removed before the null check, so each sequence is answered at most once and replies with
     * unknown sequences are ignored.
     */
    static void onTagMessage(TagMessage message) {
        if (message == null) {
            return;
        }
        int seq = message.getSequence();
        String callback = sTagCallbacks.get(seq);
        TagCallbackType type = sTagCallbackTypes.get(seq);
        sTagCallbacks.remove(seq);
        sTagCallbackTypes.remove(seq);
        if (callback == null) {
            return;
        }

        if (type == TagCallbackType.GET_ALL_TAGS) {
            if (message.getCode() == 0) {
                callbackToTS(callback, tagsToJson(message.getTags()));
            } else {
                callbackToTS(callback, "[]");
            }
            return;
        }

        if (type == TagCallbackType.VALID_TAG) {
            String result = message.getCode() == 0 && message.isQueryTagValid() ? "true" : "false";
            callbackToTS(callback, result);
            return;
        }

        // DEFAULT requests report the SDK code together with the sequence, for example
        // {"iResCode":0,"seq":1001}.
        callbackTagResult(callback, message.getCode(), seq);
    }

    /**
     * Mirrors onTagMessage for alias replies, using the alias maps and sequences that start above
     * 2000.
     */
    static void onAliasMessage(AliasMessage message) {
        if (message == null) {
            return;
        }
        int seq = message.getSequence();
        String callback = sAliasCallbacks.get(seq);
        AliasCallbackType type = sAliasCallbackTypes.get(seq);
        sAliasCallbacks.remove(seq);
        sAliasCallbackTypes.remove(seq);
        if (callback == null) {
            return;
        }

        if (type == AliasCallbackType.GET_ALIAS) {
            if (message.getCode() == 0) {
                String alias = message.getAlias();
                callbackToTS(callback, alias != null ? alias : "");
            } else {
                callbackToTS(callback, "");
            }
            return;
        }

        // Replies other than GET_ALIAS reuse the tag result format, so alias callbacks also
        // receive iResCode and seq.
        callbackTagResult(callback, message.getCode(), seq);
    }

    /**
     * Logs the platform (vendor) token message reported by the SDK.
     */
    static void onPlatformToken(PlatformTokenMessage message) {
        if (message == null) {
            return;
        }
        Log.i(TAG, "onPlatformToken " + message + " (platform=8 means Google FCM OK)");
    }

    /**
     * Called by the receiver when a notification is tapped. The event goes through
     * dispatchOrCacheEvent, so a tap that starts the app before the script listener exists is
     * still delivered once the listener registers.
     */
    static void onNotificationClicked(Context context, NotificationMessage message) {
        // Bring the app to the foreground manually before dispatching the click event.
        bringAppToFront(context, message);
        try {
            JSONObject event = new JSONObject();
            event.put("eventType", "onNotificationClicked");
            event.put("message", notificationToJson(message));
            dispatchOrCacheEvent(event);
        } catch (JSONException e) {
            Log.e(TAG, "onNotificationClicked error", e);
        }
    }

    /**
     * Starts AppActivity from a context that may not be an activity, which is why
     * FLAG_ACTIVITY_NEW_TASK is set. CLEAR_TOP together with SINGLE_TOP reuses an existing
     * instance, clearing activities above it, instead of creating a new one. Any failure is logged
     * rather than thrown, so the caller still dispatches the click event.
     */
    static void bringAppToFront(Context context, NotificationMessage message) {
        if (context == null) {
            return;
        }
        try {
            Intent intent = new Intent(context, AppActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (message != null) {
                // Uses message_json, the first key extractNotificationMessageJson reads. A
                // JSONException here is caught below and skips startActivity.
                intent.putExtra("message_json", notificationToJson(message).toString());
            }
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "bringAppToFront failed: " + e.getMessage(), e);
        }
    }

    /**
     * Names the field by type: onConnectStatus(true) gives
     * {"eventType":"onConnectStatus","connected":true}, onNotificationStatus uses "enabled", and
     * any other type gets only eventType. Unlike click events, this one is dropped if no listener
     * is registered.
     */
    static void dispatchConnectEvent(String type, boolean value) {
        try {
            JSONObject event = new JSONObject();
            event.put("eventType", type);
            if ("onConnectStatus".equals(type)) {
                event.put("connected", value);
            } else if ("onNotificationStatus".equals(type)) {
                event.put("enabled", value);
            }
            dispatchEvent(event);
        } catch (JSONException e) {
            Log.e(TAG, "dispatchConnectEvent error", e);
        }
    }

    /**
     * Shared by arrived, unshown and deleted notifications. notificationToJson flattens the
     * message fields, and the event is dropped when there is no listener.
     */
    static void dispatchNotificationEvent(String type, NotificationMessage message) {
        try {
            JSONObject event = new JSONObject();
            event.put("eventType", type);
            event.put("message", notificationToJson(message));
            dispatchEvent(event);
        } catch (JSONException e) {
            Log.e(TAG, "dispatchNotificationEvent error", e);
        }
    }

    static void dispatchCustomMessageEvent(CustomMessage message) {
        try {
            JSONObject event = new JSONObject();
            event.put("eventType", "onCustomMessage");
            event.put("message", customMessageToJson(message));
            dispatchEvent(event);
        } catch (JSONException e) {
            Log.e(TAG, "dispatchCustomMessageEvent error", e);
        }
    }

    /**
     * In-app show and click events share this builder, and the type string becomes eventType.
     */
    static void dispatchInAppMessageEvent(String type, InAppMessage message) {
        try {
            JSONObject event = new JSONObject();
            event.put("eventType", type);
            event.put("message", inAppMessageToJson(message));
            dispatchEvent(event);
        } catch (JSONException e) {
            Log.e(TAG, "dispatchInAppMessageEvent error", e);
        }
    }

    /**
     * Used only for notification clicks. With no listener, the event replaces sPendingLaunchEvent
     * instead of being sent.
     */
    private static void dispatchOrCacheEvent(JSONObject event) {
        if (sPushEventCallback == null) {
            sPendingLaunchEvent = event;
            return;
        }
        dispatchEvent(event);
    }

    /**
     * Sends the event as a JSON string to the current listener. Without one, the event is logged
     * by type and lost.
     */
    private static void dispatchEvent(JSONObject event) {
        String eventType = event.optString("eventType", "unknown");
        if (sPushEventCallback == null) {
            Log.w(TAG, "dispatchEvent dropped, eventType=" + eventType);
            return;
        }
        TSJHelper.callbackTS(event.toString(), sPushEventCallback);
    }

    /**
     * Stores the callback and its reply type under a fresh sequence. The counter is atomic, so two
     * calls never receive the same number.
     */
    private static int registerTagCallback(String callback, TagCallbackType type) {
        int seq = sTagSeq.incrementAndGet();
        sTagCallbacks.put(seq, callback);
        sTagCallbackTypes.put(seq, type);
        return seq;
    }

    private static int registerAliasCallback(String callback, AliasCallbackType type) {
        int seq = sAliasSeq.incrementAndGet();
        sAliasCallbacks.put(seq, callback);
        sAliasCallbackTypes.put(seq, type);
        return seq;
    }

    /**
     * Reply format for tag results and non-GET alias results: {"iResCode":code,"seq":seq}. If
     * building the object fails, the callback still gets an empty string.
     */
    private static void callbackTagResult(String callback, int code, int seq) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("iResCode", code);
            obj.put("seq", seq);
            callbackToTS(callback, obj.toString());
        } catch (JSONException e) {
            callbackToTS(callback, "");
        }
    }

    /**
     * A null callback name discards the value without sending anything.
     */
    private static void callbackToTS(String callback, String value) {
        if (callback == null) {
            return;
        }
        TSJHelper.callbackTS(value, callback);
    }

    /**
     * A null message yields an empty object. Null strings become "", and extras become a flat
     * string map.
     */
    private static JSONObject notificationToJson(NotificationMessage message) throws JSONException {
        JSONObject object = new JSONObject();
        if (message == null) {
            return object;
        }
        object.put("messageId", safeString(message.getMessageId()));
        object.put("title", safeString(message.getTitle()));
        object.put("content", safeString(message.getContent()));
        object.put("extras", bundleToJson(message.getExtras()));
        return object;
    }

    private static JSONObject customMessageToJson(CustomMessage message) throws JSONException {
        JSONObject object = new JSONObject();
        if (message == null) {
            return object;
        }
        object.put("messageId", safeString(message.getMessageId()));
        object.put("content", safeString(message.getContent()));
        object.put("extras", bundleToJson(message.getExtras()));
        return object;
    }

    /**
     * The click and extras values are stored as nested objects when they parse as JSON and as the
     * raw value otherwise. Either is omitted when missing, and click is also omitted when empty.
     */
    private static JSONObject inAppMessageToJson(InAppMessage message) throws JSONException {
        JSONObject object = new JSONObject();
        if (message == null) {
            return object;
        }
        object.put("messageId", safeString(message.getMessageId()));
        object.put("title", safeString(message.getTarget()));
        object.put("content", safeString(message.getContent()));
        String click = message.getClick();
        if (click != null && !click.isEmpty()) {
            try {
                object.put("click", new JSONObject(click));
            } catch (JSONException ignored) {
                object.put("click", click);
            }
        }
        if (message.getExtras() != null) {
            try {
                object.put("extras", new JSONObject(message.getExtras()));
            } catch (JSONException ignored) {
                object.put("extras", message.getExtras());
            }
        }
        return object;
    }

    /**
     * Every extra is converted with String.valueOf, so an int 5 becomes "5" and a nested bundle
     * becomes its string form. A null value becomes "".
     */
    private static JSONObject bundleToJson(Bundle bundle) throws JSONException {
        JSONObject object = new JSONObject();
        if (bundle == null) {
            return object;
        }
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            object.put(key, value != null ? String.valueOf(value) : "");
        }
        return object;
    }

    /**
     * Null tags give "[]"; otherwise {"a","b"} becomes ["a","b"].
     */
    private static String tagsToJson(String[] tags) {
        JSONArray array = new JSONArray();
        if (tags == null) {
            return array.toString();
        }
        for (String tag : tags) {
            array.put(tag);
        }
        return array.toString();
    }

    /**
     * Expects a JSON array such as ["vip","beta"], which gives {"vip","beta"}. Blank input or any
     * parse error yields an empty array, so one bad element discards the whole list.
     */
    private static String[] parseTags(String tagsJson) {
        if (tagsJson == null || tagsJson.trim().isEmpty()) {
            return new String[0];
        }
        try {
            JSONArray array = new JSONArray(tagsJson);
            String[] result = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                result[i] = array.getString(i);
            }
            return result;
        } catch (JSONException e) {
            Log.e(TAG, "parseTags error: " + e.getMessage());
            return new String[0];
        }
    }

    /**
     * Same contract as parseTags but for integers: "[1,3,5]" gives {1,3,5}, and blank or malformed
     * input gives an empty array.
     */
    private static int[] parseWeekDays(String json) {
        if (json == null || json.trim().isEmpty()) {
            return new int[0];
        }
        try {
            JSONArray array = new JSONArray(json);
            int[] result = new int[array.length()];
            for (int i = 0; i < array.length(); i++) {
                result[i] = array.getInt(i);
            }
            return result;
        } catch (JSONException e) {
            Log.e(TAG, "parseWeekDays error: " + e.getMessage());
            return new int[0];
        }
    }

    private static String safeString(String value) {
        return value != null ? value : "";
    }

    /**
     * Guard used by the SDK-facing methods. It throws IllegalStateException until initApplication
     * has stored a context.
     */
    private static void ensureContext() {
        if (sContext == null) {
            throw new IllegalStateException("JGPushSDKWrapper not initialized");
        }
    }

    /**
     * True when the manifest marks the app debuggable, read from the ApplicationInfo flags.
     */
    private static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Notification channels exist only from Android 8.0 (API 26), so older versions return early.
     * The channel is created once with high importance, and an existing channel with this ID is
     * left as it is.
     */
    private static void ensureNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        if (manager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
            NotificationChannel channel =
                    new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Searches in this order: the message_json extra, the message extra, then MTMessageExtra and
     * JMessageExtra in the extras bundle. The first non-empty string wins, and null means none was
     * found.
     */
    private static String extractNotificationMessageJson(Intent intent) {
        String messageJson = intent.getStringExtra("message_json");
        if (messageJson != null && !messageJson.isEmpty()) {
            return messageJson;
        }
        String message = intent.getStringExtra("message");
        if (message != null && !message.isEmpty()) {
            return message;
        }
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return null;
        }
        String[] keys = new String[]{"MTMessageExtra", "JMessageExtra"};
        for (String key : keys) {
            Object value = bundle.get(key);
            if (value instanceof String && !((String) value).isEmpty()) {
                return (String) value;
            }
        }
        return null;
    }
}
