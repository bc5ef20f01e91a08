/*
 * Reads the installed package's version name and version code from the package manager, using the
 * activity held in AppActivity.mActivity as the context.
 */
package com.cocos.game.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.cocos.game.AppActivity;

public class AppVersionUtils {


    /**
     * Returns an empty string when the package lookup throws, so callers get text rather than an
     * exception.
     */
    public static String getVersionName() {
        Context context = AppActivity.mActivity;
        String versionName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static long getVersionCode() {
        Context context = AppActivity.mActivity;
        // Stays -1 when the lookup throws, which marks the code as unknown.
        long versionCode = -1;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            // From Android 9 the long version code is read, which also carries the major part;
            // older releases only have the int field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = packageInfo.getLongVersionCode();
            } else {
                versionCode = packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

}
