/*
 * Receives callbacks from the push SDK and forwards each one to a static handler in
 * JGPushSDKWrapper, which turns it into JSON for the script side. Status changes and notification,
 * custom and in-app events are forwarded with an event name. Tag, alias and platform-token replies
 * go to their own handlers. The Context argument is dropped everywhere except notification clicks.
 */
package com.cocos.game.sdk;

import android.content.Context;

import com.brinomex.privates.common.component.MTCommonReceiver;
import com.brinomex.privates.push.api.AliasMessage;
import com.brinomex.privates.push.api.CustomMessage;
import com.brinomex.privates.push.api.InAppMessage;
import com.brinomex.privates.push.api.NotificationMessage;
import com.brinomex.privates.push.api.PlatformTokenMessage;
import com.brinomex.privates.push.api.TagMessage;

public class JGPushReceiver extends MTCommonReceiver {

    /**
     * Both status callbacks share dispatchConnectEvent, which uses the event name to choose
     * between an enabled and a connected field.
     */
    @Override
    public void onNotificationStatus(Context context, boolean enabled) {
        JGPushSDKWrapper.dispatchConnectEvent("onNotificationStatus", enabled);
    }

    @Override
    public void onConnectStatus(Context context, boolean connected) {
        JGPushSDKWrapper.dispatchConnectEvent("onConnectStatus", connected);
    }

    @Override
    public void onNotificationArrived(Context context, NotificationMessage notificationMessage) {
        JGPushSDKWrapper.dispatchNotificationEvent("onNotificationArrived", notificationMessage);
    }

    @Override
    public void onNotificationUnShow(Context context, NotificationMessage notificationMessage) {
        JGPushSDKWrapper.dispatchNotificationEvent("onNotificationUnShow", notificationMessage);
    }

    /**
     * Clicks keep the Context so the wrapper can start the app activity before sending the event,
     * and the click event is cached if no script listener exists yet.
     */
    @Override
    public void onNotificationClicked(Context context, NotificationMessage notificationMessage) {
        JGPushSDKWrapper.onNotificationClicked(context, notificationMessage);
    }

    @Override
    public void onNotificationDeleted(Context context, NotificationMessage notificationMessage) {
        JGPushSDKWrapper.dispatchNotificationEvent("onNotificationDeleted", notificationMessage);
    }

    @Override
    public void onCustomMessage(Context context, CustomMessage customMessage) {
        JGPushSDKWrapper.dispatchCustomMessageEvent(customMessage);
    }

    /**
     * Tag and alias replies are matched to pending script callbacks by sequence number rather than
     * sent as broadcast events.
     */
    @Override
    public void onTagMessage(Context context, TagMessage tagMessage) {
        JGPushSDKWrapper.onTagMessage(tagMessage);
    }

    @Override
    public void onAliasMessage(Context context, AliasMessage aliasMessage) {
        JGPushSDKWrapper.onAliasMessage(aliasMessage);
    }

    @Override
    public void onInAppMessageShow(Context context, InAppMessage inAppMessage) {
        JGPushSDKWrapper.dispatchInAppMessageEvent("onInAppMessageShow", inAppMessage);
    }

    @Override
    public void onInAppMessageClick(Context context, InAppMessage inAppMessage) {
        JGPushSDKWrapper.dispatchInAppMessageEvent("onInAppMessageClick", inAppMessage);
    }

    @Override
    public void onPlatformToken(Context context, PlatformTokenMessage platformTokenMessage) {
        JGPushSDKWrapper.onPlatformToken(platformTokenMessage);
    }
}
