// Stand-in for the Cocos engine's script bridge: no script runtime here, so each script line is logged under TAG.
package com.cocos.lib;

import android.util.Log;

public class CocosJavascriptJavaBridge {
    public static final String TAG = "CocosScript";

    public static void evalString(String script) {
        Log.i(TAG, script);
    }
}
