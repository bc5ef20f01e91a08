// Stand-in for the push SDK: no push server here; settings, tags and alias are kept in SharedPreferences and each answer goes to the app's MTCommonReceiver on the main thread.
package com.brinomex.privates.push.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.brinomex.privates.common.component.MTCommonReceiver;
import com.brinomex.privates.common.global.MTGlobal;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

public class MTPushPrivatesApi {
    private static final String TAG = "MTPushPrivatesApi";
    // Same file as MTCorePrivatesApi's settings.
    private static final String PREFS = "brinomex_privates";
    private static final String ACTION_MESSAGE = "com.brinomex.privates.intent.MESSAGE";
    private static final String KEY_TAGS = "tags";
    private static final String KEY_ALIAS = "alias";
    /** Code of a tag or alias request with an empty tag or alias. */
    private static final int CODE_INVALID_ARGUMENT = 1;

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /** Derives the registration id from the configured app key and the device's ANDROID_ID. */
    public static void init(Context context) {
        SharedPreferences prefs = prefs(context);
        String appKey = prefs.getString("app_key", "");
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        SharedPreferences.Editor editor = prefs.edit()
                .putString("registration_id", sha256(appKey + ":" + androidId));
        if (MTGlobal.getCountryCode() != null) {
            editor.putString("country_code", MTGlobal.getCountryCode());
        }
        editor.apply();
    }

    public static void turnOnPush(Context context) {
        setPushOn(context, true);
    }

    public static void turnOffPush(Context context) {
        setPushOn(context, false);
    }

    public static void goToAppNotificationSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void addTag(Context context, int sequence, String[] tags) {
        changeTags(context, sequence, tags, set -> set.addAll(Arrays.asList(tags)));
    }

    public static void updateTag(Context context, int sequence, String[] tags) {
        changeTags(context, sequence, tags, set -> {
            set.clear();
            set.addAll(Arrays.asList(tags));
        });
    }

    public static void deleteTag(Context context, int sequence, String[] tags) {
        changeTags(context, sequence, tags, set -> set.removeAll(Arrays.asList(tags)));
    }

    public static void deleteAllTag(Context context, int sequence) {
        changeTags(context, sequence, new String[0], Set::clear);
    }

    public static void queryAllTag(Context context, int sequence) {
        TagMessage message = new TagMessage(sequence, 0, loadTags(context).toArray(new String[0]), false);
        deliver(context, receiver -> receiver.onTagMessage(context, message));
    }

    public static void queryTag(Context context, int sequence, String tag) {
        boolean valid = tag != null && !tag.isEmpty();
        TagMessage message = new TagMessage(sequence, valid ? 0 : CODE_INVALID_ARGUMENT,
                new String[]{tag}, valid && loadTags(context).contains(tag));
        deliver(context, receiver -> receiver.onTagMessage(context, message));
    }

    public static void setAlias(Context context, int sequence, String alias) {
        boolean valid = alias != null && !alias.isEmpty();
        if (valid) {
            prefs(context).edit().putString(KEY_ALIAS, alias).apply();
        }
        AliasMessage message = new AliasMessage(sequence, valid ? 0 : CODE_INVALID_ARGUMENT, alias);
        deliver(context, receiver -> receiver.onAliasMessage(context, message));
    }

    public static void getAlias(Context context, int sequence) {
        AliasMessage message = new AliasMessage(sequence, 0, prefs(context).getString(KEY_ALIAS, null));
        deliver(context, receiver -> receiver.onAliasMessage(context, message));
    }

    public static void clearAlias(Context context, int sequence) {
        prefs(context).edit().remove(KEY_ALIAS).apply();
        AliasMessage message = new AliasMessage(sequence, 0, null);
        deliver(context, receiver -> receiver.onAliasMessage(context, message));
    }

    public static void setNotificationBadge(Context context, int badge) {
        prefs(context).edit().putInt("badge", badge).apply();
    }

    /** Shows notifications between the hours on every day. */
    public static void setNotificationShowTime(Context context, int beginHour, int endHour) {
        prefs(context).edit()
                .putInt("show_begin_hour", beginHour)
                .putInt("show_end_hour", endHour)
                .remove("show_week_days")
                .apply();
    }

    public static void setNotificationShowTime(Context context, int beginHour, int endHour, int[] weekDays) {
        prefs(context).edit()
                .putInt("show_begin_hour", beginHour)
                .putInt("show_end_hour", endHour)
                .putString("show_week_days", Arrays.toString(weekDays))
                .apply();
    }

    public static void resetNotificationShowTime(Context context) {
        prefs(context).edit()
                .remove("show_begin_hour")
                .remove("show_end_hour")
                .remove("show_week_days")
                .apply();
    }

    public static void setNotificationSilenceTime(Context context, int startHour, int startMinute,
                                                  int endHour, int endMinute) {
        prefs(context).edit()
                .putInt("silence_start_hour", startHour)
                .putInt("silence_start_minute", startMinute)
                .putInt("silence_end_hour", endHour)
                .putInt("silence_end_minute", endMinute)
                .apply();
    }

    public static void resetNotificationSilenceTime(Context context) {
        prefs(context).edit()
                .remove("silence_start_hour")
                .remove("silence_start_minute")
                .remove("silence_end_hour")
                .remove("silence_end_minute")
                .apply();
    }

    public static void configUserLanguage(Context context, String language) {
        prefs(context).edit().putString("user_language", language).apply();
    }

    private static void setPushOn(Context context, boolean on) {
        prefs(context).edit().putBoolean("push_on", on).apply();
        deliver(context, receiver -> receiver.onConnectStatus(context, on));
    }

    /** An empty tag in the request makes it fail with CODE_INVALID_ARGUMENT and leaves the tags as they are. */
    private static void changeTags(Context context, int sequence, String[] tags, Consumer<Set<String>> change) {
        Set<String> set = loadTags(context);
        int code = 0;
        for (String tag : tags) {
            if (tag == null || tag.isEmpty()) {
                code = CODE_INVALID_ARGUMENT;
            }
        }
        if (code == 0) {
            change.accept(set);
            prefs(context).edit().putStringSet(KEY_TAGS, set).apply();
        }
        TagMessage message = new TagMessage(sequence, code, set.toArray(new String[0]), false);
        deliver(context, receiver -> receiver.onTagMessage(context, message));
    }

    private static Set<String> loadTags(Context context) {
        return new TreeSet<>(prefs(context).getStringSet(KEY_TAGS, Collections.emptySet()));
    }

    /** Posts the call to the main thread for the receiver the manifest declares for ACTION_MESSAGE. */
    private static void deliver(Context context, Consumer<MTCommonReceiver> call) {
        sMainHandler.post(() -> {
            MTCommonReceiver receiver = findReceiver(context);
            if (receiver != null) {
                call.accept(receiver);
            }
        });
    }

    private static MTCommonReceiver findReceiver(Context context) {
        Intent intent = new Intent(ACTION_MESSAGE).setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            try {
                Object receiver = context.getClassLoader().loadClass(info.activityInfo.name)
                        .getDeclaredConstructor().newInstance();
                if (receiver instanceof MTCommonReceiver) {
                    return (MTCommonReceiver) receiver;
                }
            } catch (ReflectiveOperationException e) {
                Log.e(TAG, "Cannot create receiver " + info.activityInfo.name, e);
            }
        }
        Log.w(TAG, "No MTCommonReceiver declared for " + ACTION_MESSAGE);
        return null;
    }

    private static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
