/*
 * Reports runtime permission state to the script layer and opens the system settings screen where
 * the user can change location access. Checks use AppActivity.mActivity as the context and send
 * "true" or "false" as text through TSJHelper.callbackTS to the named callback.
 */
package com.cocos.game.tools;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.cocos.game.AppActivity;

public class PermissionUtils {


    public static void hasNotificationPermission(String callback) {
        String hasNotification = String.valueOf(true);
        // Before Android 13 notifications need no runtime permission, so the answer stays "true".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            hasNotification = String.valueOf(checkPermission(Manifest.permission.POST_NOTIFICATIONS));
        }
        TSJHelper.callbackTS(hasNotification, callback);
    }

    public static void hasLocationPermission(String callback) {
        TSJHelper.callbackTS(String.valueOf(checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)), callback);
    }

    public static void openLocationPermissionSettings() {
        if (AppActivity.mActivity == null) {
            return;
        }
        // Intent launches are posted to the UI thread; the null check above returns early when no
        // activity is set, so nothing is posted.
        AppActivity.mActivity.runOnUiThread(() -> {
            Activity activity = AppActivity.mActivity;
            String packageName = activity.getPackageName();
            PackageManager packageManager = activity.getPackageManager();

            // On Android 11 and later the app's location permission page is tried first. If no
            // activity resolves it or starting it throws, control falls through to the app details
            // page, which is the only page used on older releases.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try {
                    Intent intent = new Intent("android.settings.MANAGE_APP_PERMISSION");
                    intent.putExtra(Intent.EXTRA_PACKAGE_NAME, packageName);
                    intent.putExtra("android.intent.extra.PERMISSION_GROUP_NAME", Manifest.permission_group.LOCATION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (intent.resolveActivity(packageManager) != null) {
                        activity.startActivity(intent);
                        return;
                    }
                } catch (Exception ignored) {
                    // fallback to app details page
                    Log.w("PermissionUtils", "open location permission page failed, fallback to app details", ignored);
                }
            }

            try {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + packageName));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            } catch (Exception e) {
                Log.e("PermissionUtils", "openLocationPermissionSettings failed", e);
            }
        });
    }

    private static boolean checkPermission(String permission) {
        Context context = AppActivity.mActivity;
        // True only when the permission is currently granted; AppActivity.mActivity must be set
        // before any check.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

}
