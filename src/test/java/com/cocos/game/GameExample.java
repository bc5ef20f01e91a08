package com.cocos.game;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;

import com.cocos.game.sdk.PeabodySDKWrapper;
import com.cocos.game.tools.PermissionUtils;
import com.cocos.game.tools.TSJHelper;

import gameserver.GameServer;

import org.junit.Test;

/**
 * Not a test: the engine's part of one short run. It starts the game server stand-in, launches
 * AppActivity, calls a few static methods as the game's scripts do and prints each script line
 * that comes back through evalString.
 */
public class GameExample extends AppTestBase {

    @Test
    public void run() {
        GameServer.start(GameServer.DEFAULT_PORT);
        ViewGroup content = activity.findViewById(android.R.id.content);
        System.out.println("AppActivity started, splash views on screen: " + content.getChildCount());

        TSJHelper.InitAppInfo("window.onAppInfo(%s)");
        System.out.println(awaitScript("window.onAppInfo("));
        PermissionUtils.hasLocationPermission("window.onLocationPermission(%s)");
        System.out.println(awaitScript("window.onLocationPermission("));

        // The device grants location and reports a fix; the script asks for a geo verdict.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.7128);
        fix.setLongitude(-74.006);
        shadowOf(activity.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        PeabodySDKWrapper.verifyLocation("player-1", "player@example.com", "window.onGeoVerdict(%s)");
        System.out.println(awaitScript("window.onGeoVerdict("));

        TSJHelper.hideSplash();
        scripts();
        System.out.println("after hideSplash, splash views on screen: " + content.getChildCount());
    }
}
