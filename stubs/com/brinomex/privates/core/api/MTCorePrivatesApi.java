// Stand-in for the push SDK's core settings: app key, channel, site name and debug mode kept in SharedPreferences, and the registration id that MTPushPrivatesApi.init derived.
package com.brinomex.privates.core.api;

import android.content.Context;
import android.content.SharedPreferences;

public class MTCorePrivatesApi {
    // Shared with MTPushPrivatesApi, which reads the app key and writes the registration id.
    private static final String PREFS = "brinomex_privates";

    public static void configAppKey(Context context, String appKey) {
        prefs(context).edit().putString("app_key", appKey).apply();
    }

    public static void configAppChannel(Context context, String channel) {
        prefs(context).edit().putString("app_channel", channel).apply();
    }

    public static void configAppSiteName(Context context, String siteName) {
        prefs(context).edit().putString("site_name", siteName).apply();
    }

    public static void configDebugMode(Context context, boolean debug) {
        prefs(context).edit().putBoolean("debug", debug).apply();
    }

    /** Null until MTPushPrivatesApi.init has run. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString("registration_id", null);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
