// Stand-in for the Cocos engine's activity: the engine (GL surface, script runtime) is not rebuilt here.
package com.cocos.lib;

import android.app.Activity;

public class CocosActivity extends Activity {
}
