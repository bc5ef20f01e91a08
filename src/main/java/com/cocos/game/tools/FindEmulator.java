/*
 * Answers true as soon as any one Build field matches one of the listed markers. For example, a
 * MODEL containing "Android SDK built for" or a HARDWARE of "ranchu" is enough on its own. The
 * context argument is never read.
 */
package com.cocos.game.tools;

import android.content.Context;
import android.os.Build;

/**
 * Tells an emulator from a device by the build properties that emulator images carry.
 */
public class FindEmulator {

    public static boolean isSimulator(Context context) {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || Build.PRODUCT.contains("sdk")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
    }
}
