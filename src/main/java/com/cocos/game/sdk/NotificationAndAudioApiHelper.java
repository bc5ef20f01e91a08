/*
 * Creates the API 26 classes NotificationChannel and AudioFocusRequest.Builder from static methods
 * whose annotations mute new-API lint, so callers must first check that the device runs API 26 or
 * later.
 */
package com.cocos.game.sdk;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.media.AudioFocusRequest;

/**
 * Thin wrapper around constructors of API level 26 classes.
 */
public final class NotificationAndAudioApiHelper {

    private NotificationAndAudioApiHelper() {}

    @TargetApi(26)
    @SuppressWarnings("NewApi")
    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    @TargetApi(26)
    @SuppressWarnings("NewApi")
    public static AudioFocusRequest.Builder createAudioFocusRequestBuilder(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }
}
