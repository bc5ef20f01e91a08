/*
 * Tests location verification through GeoFence and PeabodySDKWrapper against a local GameServer on
 * its default port, with Robolectric shadows supplying the permission state, the GPS last-known
 * fix and the main looper. GeoFence posts its steps and answers to the main looper, so the helpers
 * idle that looper until callbacks land in a list. Each test starts with the geo_fence_prefs cache
 * cleared and ends with monitoring stopped and API-key mode set again, so a cached fix, a running
 * monitor or a handshake URL cannot carry over into the next test. Wrapper results arrive as
 * script lines built from a format string; GeoFence results arrive as Result values.
 */
package com.cocos.game.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.cocos.game.AppTestBase;
import com.cocos.game.sdk.GeoFence.PeabodyVerdict;
import com.cocos.game.sdk.GeoFence.Result;

import gameserver.GameServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class PeabodySDKWrapperTest extends AppTestBase {
    /**
     * Base URL of the local server; VERIFY and HANDSHAKE are the two endpoints GeoFence is pointed
     * at in these tests.
     */
    private static final String SERVER = "http://127.0.0.1:" + GameServer.DEFAULT_PORT;
    private static final String VERIFY = SERVER + "/mm/geo_verify.php";
    private static final String HANDSHAKE = SERVER + "/mm/handshake.php";

    @Before
    public void startServerWithEmptyLocationCache() {
        // Started before every test, so verdicts can come back even in tests that never configure
        // GeoFence themselves.
        GameServer.start(GameServer.DEFAULT_PORT);
        // The cached compliant fix lives in this prefs file, so clearing it keeps one test's fix
        // from being reused by the next; commit() finishes the clear before the test body runs.
        activity.getSharedPreferences("geo_fence_prefs", Context.MODE_PRIVATE).edit().clear().commit();
    }

    @After
    public void resetGeoFence() {
        // Stops any monitor a test started before its configuration is replaced.
        GeoFence.stopMonitoring();
        // Given no handshake URL (as AppActivity's init), configureWithClientId keeps an earlier one: API-key mode clears it.
        GeoFence.configureWithApiKey(activity, "reset", null, VERIFY);
    }

    /**
     * Without this grant the wrapper asks for permission instead of verifying, as the first two
     * tests show.
     */
    private void grant() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Sets the GPS provider's last known fix; with mock set, the server answers a non-compliant
     * verdict with score 40 and reason "Mock location".
     */
    private void setFix(double lat, double lon, boolean mock) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setMock(mock);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
    }

    /** Idles the main looper, where GeoFence posts its steps and answers, until count answers arrived or millis passed. */
    private static <T> List<T> idleUntil(List<T> answers, int count, long millis) throws InterruptedException {
        // The deadline is on the wall clock because idling only runs what is already posted; work
        // that has not yet posted its step needs real time, which the 20 ms sleep between idles
        // gives it.
        long end = System.currentTimeMillis() + millis;
        while (answers.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Returns the list even when the deadline passed before count answers arrived, so callers
        // assert the size themselves.
        return answers;
    }

    private static Result<PeabodyVerdict> verify() throws InterruptedException {
        // CopyOnWriteArrayList because idleUntil reads the size in a loop while the callback may
        // add to it.
        List<Result<PeabodyVerdict>> answers = new CopyOnWriteArrayList<>();
        GeoFence.verifyLocation("user-7", "user7@example.com", answers::add);
        // Fails if no answer arrives within 15 s of real time.
        assertEquals(1, idleUntil(answers, 1, 15_000).size());
        return answers.get(0);
    }

    private static PeabodyVerdict verdict() throws InterruptedException {
        Result<PeabodyVerdict> result = verify();
        // The error text is the assertion message, so a failed verification shows its cause.
        assertTrue(String.valueOf(result.getErrorOrNull()), result.isSuccess());
        return result.getOrNull();
    }

    /** Answers the permission screen the activity started, as the system does, so that it may ask again later. */
    private void answerPermission(int result) {
        // The request screen is taken off the started-activity queue and answered with the two
        // extras a permission result carries: the names and one result per name, in the same
        // order.
        Intent screen = shadowOf(activity).getNextStartedActivity();
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.ACCESS_FINE_LOCATION})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, answer);
    }

    @Test
    public void withoutPermissionVerifyAsksAndTheUsersAnswerDecides() {
        setFix(48.85, 2.35, false);
        // The verdict JSON fills the %s of the callback format.
        PeabodySDKWrapper.verifyLocation("user-7", "user7@example.com", "window.onDenied(%s)");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request carries the wrapper's public request code and asks for fine location only.
        assertEquals(PeabodySDKWrapper.PERMISSION_REQUEST_CODE, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        answerPermission(PackageManager.PERMISSION_DENIED);
        // Denial answers at once with a non-compliant verdict of score 100 and the denial message,
        // without reaching the server.
        assertEquals(List.of("window.onDenied({\"isCompliant\":false,\"score\":100,"
                + "\"error\":\"Location permission denied. Verification cannot proceed.\"})"), scripts());

        // The second call, once granted, goes through to a compliant verdict with score 0 and
        // "OK".
        PeabodySDKWrapper.verifyLocation("user-7", "user7@example.com", "window.onGeo(%s)");
        grant();
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertEquals("window.onGeo({\"isCompliant\":true,\"score\":0,\"error\":\"OK\"})", awaitScript("window.onGeo("));
    }

    @Test
    public void withPermissionAMockedFixIsJudgedNonCompliantByTheServer() {
        grant();
        setFix(48.85, 2.35, true);
        PeabodySDKWrapper.verifyLocation("user-7", "user7@example.com", "window.onGeo(%s)");
        // With the permission already granted, no request is made and the fix goes straight to
        // verification.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals("window.onGeo({\"isCompliant\":false,\"score\":40,\"error\":\"Mock location\"})",
                awaitScript("window.onGeo("));
    }

    @Test
    public void apiKeyModeVerifiesAndReusesACompliantFixForFifteenMinutes() throws Exception {
        grant();
        GeoFence.configureWithApiKey(activity, "api-key", null, VERIFY);
        setFix(48.85, 2.35, false);
        PeabodyVerdict first = verdict();
        assertTrue(first.isCompliant);
        assertEquals("OK", first.reason);
        assertEquals("user-7", first.externalId);
        assertEquals(48.85, first.latitude, 0);

        // A new fix within the cache window is ignored: the second verdict still carries the
        // cached latitude.
        setFix(40.71, -74.0, false);
        assertEquals(48.85, verdict().latitude, 1e-4);

        // Age the cached fix to exactly 15 minutes (stored in epoch seconds): the device fix is read again.
        activity.getSharedPreferences("geo_fence_prefs", Context.MODE_PRIVATE).edit()
                .putLong("peabody_cache_timestamp", System.currentTimeMillis() / 1000 - 15 * 60).commit();
        // Now minus 900 seconds puts the age exactly at the limit; getting the fresh latitude back
        // shows the cache counts as expired at 15 minutes, not only past it.
        assertEquals(40.71, verdict().latitude, 0);
    }

    @Test
    public void clientIdModeHandshakesOnceAndReportsAFailedHandshake() throws Exception {
        grant();
        setFix(48.85, 2.35, false);
        // The first verification performs the handshake and keeps the token in the static field
        // sessionToken.
        GeoFence.configureWithClientId(activity, "client-1", null, null, HANDSHAKE, VERIFY);
        // The token is private; the server hands out a new random one per handshake, so an unchanged token means none happened.
        Field token = GeoFence.class.getDeclaredField("sessionToken");
        token.setAccessible(true);
        assertTrue(verdict().isCompliant);
        Object issued = token.get(null);
        assertNotNull(issued);
        assertTrue(verdict().isCompliant);
        assertEquals(issued, token.get(null));

        // Reconfiguring with an empty client id must lead to a fresh handshake, which is expected
        // to fail; the Result then carries the proxy message instead of a verdict.
        GeoFence.configureWithClientId(activity, "", null, null, HANDSHAKE, VERIFY);
        Result<PeabodyVerdict> failed = verify();
        assertFalse(failed.isSuccess());
        assertEquals("Failed to obtain session token from handshake proxy.", failed.getErrorOrNull().getMessage());
    }

    @Test
    public void monitoringDeliversAtOnceAndOnHeartbeatsUntilStopped() throws Exception {
        grant();
        setFix(48.85, 2.35, false);
        GeoFence.configureWithApiKey(activity, "api-key", null, VERIFY);
        List<Result<PeabodyVerdict>> answers = new CopyOnWriteArrayList<>();
        // Ticks come every 60 s of looper time, but the interval is measured on System.currentTimeMillis(), which the
        // looper's fake clock leaves alone: with 1 ms, every tick runs a verification.
        GeoFence.startMonitoring(activity, 1, "user-7", "user7@example.com", answers::add);
        // The first answer comes without advancing looper time; one minute of looper time releases
        // one tick, hence two answers.
        assertTrue(idleUntil(answers, 1, 15_000).get(0).isSuccess());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(2, idleUntil(answers, 2, 15_000).size());

        GeoFence.stopMonitoring();
        // Sixteen minutes of looper time after stopping, past every tick and the 15 minute cache
        // window, must add no answer; idleUntil waits its full 3 s because a third answer never
        // comes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        assertEquals(2, idleUntil(answers, 3, 3_000).size());
    }

    @Test
    public void verifyBeforeAnyConfigurationAnswersNotConfigured() throws Exception {
        // AppActivity's init configured GeoFence; its context is the only mark of that.
        Field context = GeoFence.class.getDeclaredField("context");
        context.setAccessible(true);
        // Nulling the static context returns GeoFence to its unconfigured state; resetGeoFence
        // afterwards configures it again with the activity.
        context.set(null, null);
        AtomicReference<Result<PeabodyVerdict>> answer = new AtomicReference<>();
        // The answer is read straight after the call, with no idling, so the not-configured error
        // must be delivered synchronously.
        GeoFence.verifyLocation("user-7", "user7@example.com", answer::set);
        assertEquals("SDK not configured.", answer.get().getErrorOrNull().getMessage());
    }
}
