/*
 * Hosts the game. On creation it stores itself and the clipboard service in static fields that
 * helper classes read, and lays a full-screen splash image over the engine's content. It then
 * initialises the helper and SDK wrappers with this activity. The splash stays until script code
 * calls hideSplash, which removes it on the UI thread. Activity results go on to the file picker,
 * the image picker and TSJHelper, and permission results to PeabodySDKWrapper and the file picker,
 * so each helper can react to the request codes it started.
 */
package com.cocos.game;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.TalraNex.FShIOEkR.R;
import com.cocos.game.sdk.GoogleSDKWrapper;
import com.cocos.game.sdk.JGPushSDKWrapper;
import com.cocos.game.sdk.PeabodySDKWrapper;
import com.cocos.game.tools.LFilePick;
import com.cocos.game.tools.TSJHelper;
import com.cocos.game.tools.imgutils.LImagePicker;
import com.cocos.lib.CocosActivity;

public class AppActivity extends CocosActivity {
    public static AppActivity mActivity;
    public static ClipboardManager mclipboard;

    private static ImageView sSplashView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before the init calls below, because helpers such as DeviceInfo and SimUtil
        // reach the activity through this field rather than taking a context.
        mActivity = this;
        mclipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // addContentView stacks the splash above the view the engine set in super.onCreate, so it
        // covers the game until removed.
        showSplash();

        TSJHelper.init(this);
        GoogleSDKWrapper.init(this);
        PeabodySDKWrapper.init(this);
        JGPushSDKWrapper.init(this);
        LFilePick.getInstance().init(this);
        LImagePicker.getInstance().init(this);
    }

    private void showSplash() {
        sSplashView = new ImageView(this);
        sSplashView.setImageResource(R.drawable.splogo);
        sSplashView.setBackgroundResource(R.drawable.spbj);
        sSplashView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addContentView(sSplashView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Callable from any thread, since the removal is posted to the UI thread. A second call finds
     * sSplashView null and does nothing, and a call before onCreate returns at once.
     */
    public static void hideSplash() {
        if (mActivity == null) {
            return;
        }
        mActivity.runOnUiThread(() -> {
            if (sSplashView != null && sSplashView.getParent() != null) {
                ((ViewGroup) sSplashView.getParent()).removeView(sSplashView);
            }
            sSplashView = null;
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LFilePick.getInstance().onActivityResult(requestCode, resultCode, data);
        LImagePicker.getInstance().onActivityResult(requestCode, resultCode, data);
        TSJHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PeabodySDKWrapper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LFilePick.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
