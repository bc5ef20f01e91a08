// Stand-in for the push SDK's receiver base: the SDK replacement calls these callbacks directly on the main thread.
package com.brinomex.privates.common.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinomex.privates.push.api.AliasMessage;
import com.brinomex.privates.push.api.CustomMessage;
import com.brinomex.privates.push.api.InAppMessage;
import com.brinomex.privates.push.api.NotificationMessage;
import com.brinomex.privates.push.api.PlatformTokenMessage;
import com.brinomex.privates.push.api.TagMessage;

public class MTCommonReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public void onNotificationStatus(Context context, boolean enabled) {
    }

    public void onConnectStatus(Context context, boolean connected) {
    }

    public void onNotificationArrived(Context context, NotificationMessage message) {
    }

    public void onNotificationUnShow(Context context, NotificationMessage message) {
    }

    public void onNotificationClicked(Context context, NotificationMessage message) {
    }

    public void onNotificationDeleted(Context context, NotificationMessage message) {
    }

    public void onCustomMessage(Context context, CustomMessage message) {
    }

    public void onTagMessage(Context context, TagMessage message) {
    }

    public void onAliasMessage(Context context, AliasMessage message) {
    }

    public void onInAppMessageShow(Context context, InAppMessage message) {
    }

    public void onInAppMessageClick(Context context, InAppMessage message) {
    }

    public void onPlatformToken(Context context, PlatformTokenMessage message) {
    }
}
