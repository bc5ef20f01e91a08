// Stand-in for the Cocos engine's helper: no GL thread here, so "game thread" work runs on the main looper.
package com.cocos.lib;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.cocos.game.AppActivity;

public class CocosHelper {
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    public static void runOnGameThread(Runnable runnable) {
        sHandler.post(runnable);
    }

    /** Opens the URL with ACTION_VIEW; false when nothing handles it. */
    public static boolean openURL(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (intent.resolveActivity(AppActivity.mActivity.getPackageManager()) == null) {
                return false;
            }
            AppActivity.mActivity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
