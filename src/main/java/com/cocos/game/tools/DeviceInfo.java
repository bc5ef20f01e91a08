/*
 * Static getters that read device identity and display values through AppActivity.mActivity, so
 * each needs the activity to have been created first. Missing strings come back as "", and a
 * failing WebView user-agent lookup is logged and also answered with "".
 */
package com.cocos.game.tools;

import android.provider.Settings;
import android.util.Log;
import android.webkit.WebSettings;

import com.cocos.game.AppActivity;

/**
 * Device identity and display facts for InitAppInfo and getMetaPixelInfo, read from the running
 * activity.
 */
public class DeviceInfo {
    private static final String TAG = "DeviceInfo";

    public static String getAndroidID() {
        String id = Settings.Secure.getString(AppActivity.mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static float getScreenDensity() {
        return AppActivity.mActivity.getResources().getDisplayMetrics().density;
    }

    /**
     * http.agent holds the VM's default HTTP user agent; a missing property is answered as "".
     */
    public static String getSystemUserAgent() {
        String agent = System.getProperty("http.agent");
        return agent == null ? "" : agent;
    }

    public static String getWebViewUserAgent() {
        try {
            return WebSettings.getDefaultUserAgent(AppActivity.mActivity);
        } catch (Exception e) {
            Log.w(TAG, "getWebViewUserAgent: " + e.getMessage());
            return "";
        }
    }
}
