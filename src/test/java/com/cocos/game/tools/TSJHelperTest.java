/*
 * Tests the script bridge in TSJHelper together with AppVersionUtils, ShareUtil and
 * PermissionUtils, running against the Robolectric activity from AppTestBase. Values go back
 * either as return values or as script lines built from a format string, which tests await by
 * their prefix. Calls that start activities are read back from the activity shadow's queue of
 * started intents and, where the outcome matters, answered with receiveResult. Package manager and
 * settings shadows decide which intents resolve, and global state changed by a test, such as the
 * default locale or the security manager, is restored in finally.
 */
package com.cocos.game.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import com.cocos.game.AppActivity;
import com.cocos.game.AppTestBase;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

public class TSJHelperTest extends AppTestBase {

    /**
     * getNextStartedActivity removes the intent it returns, so each call yields the next activity
     * in start order.
     */
    private Intent nextStarted() {
        scripts();
        return shadowOf(activity).getNextStartedActivity();
    }

    private void handle(String action) {
        // Registers an activity in another package that handles the action for https data, so
        // intent resolution finds a handler; until then openUrl returns false.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName("other.app", "other.app.Main"));
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(new ComponentName("other.app", "other.app.Main"), filter);
    }

    @Test
    public void appInfoReachesTheScriptAsOneJsonObject() throws Exception {
        // ANDROID_ID is set in secure settings so the androidId field has a known value.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        TSJHelper.InitAppInfo("window.onAppInfo(%s)");
        String line = awaitScript("window.onAppInfo(");
        JSONObject info = new JSONObject(line.substring("window.onAppInfo(".length(), line.length() - 1));
        assertEquals("com.TalraNex.FShIOEkR", info.getString("package_name"));
        assertEquals("1", info.getString("version_code"));
        assertEquals("1.0.0", info.getString("version_name"));
        assertEquals("FShIOEkR", info.getString("app_name"));
        assertEquals(TSJHelper.getLanguage(), info.getString("language"));
        assertEquals("a1b2c3d4", info.getString("androidId"));
        // Under the default build fingerprint isSimulator is "0"; the next test sets an emulator
        // fingerprint to turn it to "1".
        assertEquals("0", info.getString("isSimulator"));
        // These keys only need to be present, since their values depend on the device.
        for (String key : new String[]{"imei", "name", "imsi", "os_version", "version_sdk", "mac_id", "sim_type", "net_operator", "net_countryIso", "brand"}) {
            assertTrue(key, info.has(key));
        }
    }

    @Test
    public void emulatorBuildAndLongModelNameShowInAppInfo() throws Exception {
        // A fingerprint starting with generic makes isSimulator "1", and the four-word model
        // yields only its trailing "Pro XL" as name.
        ShadowBuild.setFingerprint("generic/sdk_gphone64/emu64:15/AP3A/1:userdebug/dev-keys");
        ShadowBuild.setModel("Pixel 9 Pro XL");
        TSJHelper.InitAppInfo("window.onAppInfo(%s)");
        String line = awaitScript("window.onAppInfo(");
        JSONObject info = new JSONObject(line.substring("window.onAppInfo(".length(), line.length() - 1));
        assertEquals("1", info.getString("isSimulator"));
        assertEquals("Pro XL", info.getString("name"));
    }

    @Test
    public void metaPixelInfoCarriesTheAdvertisingIdOnceInitHasRun() throws Exception {
        // The advertising id fills in some time after init, so this polls up to 200 times with 10
        // ms sleeps, about 2 s, until it is non-empty.
        String gaid = "";
        for (int i = 0; i < 200 && gaid.isEmpty(); i++) {
            gaid = new JSONObject(TSJHelper.getMetaPixelInfo()).getString("gaid");
            Thread.sleep(10);
        }
        // 36 characters is the length of a UUID in its usual hyphenated text form.
        assertEquals(36, gaid.length());
        JSONObject info = new JSONObject(TSJHelper.getMetaPixelInfo());
        // Density is compared as a double within 0.001.
        assertEquals(activity.getResources().getDisplayMetrics().density, info.getDouble("screen_density"), 0.001);
        assertTrue(info.has("webview_ua") && info.has("system_ua") && info.has("build_id"));
    }

    @Test
    public void appAndDeviceFacts() {
        Locale saved = Locale.getDefault();
        try {
            // The default locale is swapped and restored in finally so other tests keep theirs;
            // the language tag joins language and country with a hyphen, as in pt-BR.
            Locale.setDefault(new Locale("pt", "BR"));
            assertEquals("pt-BR", TSJHelper.getLanguage());
        } finally {
            Locale.setDefault(saved);
        }
        assertEquals("FShIOEkR", TSJHelper.getAppName());
        assertEquals(1, TSJHelper.getVersionCode());
        // AppVersionUtils returns the version code as a long, where TSJHelper returns an int.
        assertEquals(1L, AppVersionUtils.getVersionCode());
        assertEquals("1.0.0", AppVersionUtils.getVersionName());
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), TSJHelper.getSDCardPath());
    }

    @Test
    public void clipboardGivesBackWhatWasSetAndEmptyBefore() throws Exception {
        // Before anything is copied the clipboard reads as an empty string, not null.
        assertEquals("", TSJHelper.getClipboard());
        // The script bridge reaches private static methods too.
        Method set = TSJHelper.class.getDeclaredMethod("setClipboard", String.class);
        set.setAccessible(true);
        set.invoke(null, "invite-42");
        scripts();
        assertEquals("invite-42", TSJHelper.getClipboard());
        // A link copied as a URI, not as text, reads as its text.
        AppActivity.mclipboard.setPrimaryClip(ClipData.newRawUri("link", Uri.parse("https://game.example/invite/42")));
        assertEquals("https://game.example/invite/42", TSJHelper.getClipboard());
    }

    @Test
    public void urlsOpenOnlyWhenSomethingHandlesThem() {
        assertFalse(TSJHelper.openUrl("https://game.example/help"));
        handle(Intent.ACTION_VIEW);
        assertTrue(TSJHelper.openUrl("https://game.example/help"));
        assertEquals(Uri.parse("https://game.example/help"), nextStarted().getData());

        // The market link is built from the app's package name.
        TSJHelper.openAppMarket();
        assertEquals("market://details?id=com.TalraNex.FShIOEkR", nextStarted().getDataString());
    }

    @Test
    public void installApkHandsTheFileOutThroughTheFileProvider() throws Exception {
        File apk = new File(activity.getFilesDir(), "update.apk");
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        // installAPk answers with a fixed string and starts a view intent whose content URI maps
        // the files dir to files/ under the provider authority ending in .myprovider.
        assertEquals("finse", TSJHelper.installAPk(apk.getAbsolutePath()));
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content://com.TalraNex.FShIOEkR.myprovider/files/update.apk", intent.getDataString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The flags must be exactly the read-grant flag, with nothing else set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags());
    }

    @Test
    public void orientationFollowsTheScript() {
        TSJHelper.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void shareAnswersWhatTheShareSheetDidAndAMissingImageFails() throws Exception {
        // The text share is wrapped in a chooser tagged "share" under ShareUtil.keyBusinessTag,
        // and its text joins the second and third arguments with a newline.
        TSJHelper.shareSystem("Join", "My team", "code 42", "window.onShareText(%s)");
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("share", chooser.getStringExtra(ShareUtil.keyBusinessTag));
        Intent text = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("My team\ncode 42", text.getStringExtra(Intent.EXTRA_TEXT));
        // RESULT_OK from the chooser answers share_success.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals("window.onShareText(share_success)", awaitScript("window.onShareText("));

        File image = new File(activity.getCacheDir(), "shot.png");
        Files.write(image.toPath(), new byte[]{1});
        TSJHelper.shareImageSystem("Join", "My team", image.getAbsolutePath(), "window.onShareImage(%s)");
        Intent imageChooser = nextStarted();
        Intent imageShare = imageChooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // A file in the cache dir maps to the provider's cache/ path.
        assertEquals("content://com.TalraNex.FShIOEkR.myprovider/cache/shot.png",
                imageShare.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // RESULT_CANCELED answers share_cancel.
        shadowOf(activity).receiveResult(imageChooser, Activity.RESULT_CANCELED, null);
        assertEquals("window.onShareImage(share_cancel)", awaitScript("window.onShareImage("));

        // A path to a file that does not exist answers share_fail.
        TSJHelper.shareImageSystem("Join", "My team", "/nowhere/shot.png", "window.onShare(%s)");
        assertEquals("window.onShare(share_fail)", awaitScript("window.onShare("));
    }

    @Test
    @SuppressWarnings("removal")
    public void exitGameEndsTheProcessWithStatusZero() throws Exception {
        CountDownLatch exited = new CountDownLatch(1);
        int[] status = {-1};
        SecurityManager saved = System.getSecurityManager();
        // System.exit would end the test JVM, so this manager's checkExit records the status,
        // counts down the latch and throws to keep the process alive; checkPermission allows
        // everything else, including the later restore.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                exited.countDown();
                throw new SecurityException("exit trapped by the test");
            }
        });
        try {
            // exitGame returns "true"; the latch waits up to 5 s, so the exit may come later or
            // from another thread.
            assertEquals("true", TSJHelper.exitGame());
            assertTrue(exited.await(5, TimeUnit.SECONDS));
            assertEquals(0, status[0]);
        } finally {
            System.setSecurityManager(saved);
        }
    }

    @Test
    public void saveGalleryMovesTheImageIntoTheCameraFolder() throws Exception {
        File source = new File(activity.getCacheDir(), "win.png");
        try (FileOutputStream out = new FileOutputStream(source)) {
            // Bitmap encodes a 4x4 PNG so the source holds real image data.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        TSJHelper.saveGallery(source.getAbsolutePath());
        // The destination is DCIM/Camera under the app-specific Pictures dir; the source must be
        // gone afterwards, so this is a move, followed by a media-scan broadcast.
        File saved = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "DCIM/Camera/win.png");
        assertTrue(saved.length() > 0);
        assertFalse(source.exists());
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void fileDigestExtensionAndCipher() throws Exception {
        File file = new File(activity.getCacheDir(), "abc.txt");
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        // The digest comes back as lowercase hex, and a missing file gives null.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", TSJHelper.getFileMD5(file.getAbsolutePath()));
        assertNull(TSJHelper.getFileMD5("/nowhere/abc.txt"));

        // The extension is what follows the last dot; a name without a dot gives null.
        assertEquals("pdf", TSJHelper.getExtention("/cache/report.v2.pdf"));
        assertNull(TSJHelper.getExtention("/cache/report"));

        // The 13 bytes of this JSON are zero-padded to 16, one AES block, which is why three zeros
        // follow the decrypted text.
        String secret = TSJHelper.opensslEncrypt("{\"uid\":12345}", "game-key");
        // The cipher text uses none of '=', '+' and '/', the characters standard Base64 adds
        // beyond letters and digits.
        assertFalse(secret.contains("=") || secret.contains("+") || secret.contains("/"));
        // The zero padding stays on the decrypted text.
        assertEquals("{\"uid\":12345}\0\0\0", TSJHelper.opensslDecrypt(secret, "game-key"));
        // A wrong key does not throw; it just yields text other than the original.
        assertFalse(TSJHelper.opensslDecrypt(secret, "other-key").startsWith("{\"uid\""));
        // A 32-character key is a whole AES key, and padding counts the bytes of non-ASCII text.
        String key = "0123456789abcdef0123456789abcdef";
        assertEquals("{\"uid\":12345}\0\0\0", TSJHelper.opensslDecrypt(TSJHelper.opensslEncrypt("{\"uid\":12345}", key), key));
        // Each of the two characters takes three UTF-8 bytes, so six bytes are padded and at least
        // one zero follows the text.
        assertTrue(TSJHelper.opensslDecrypt(TSJHelper.opensslEncrypt("你好", "game-key"), "game-key").startsWith("你好\0"));
    }

    @Test
    public void permissionsAnswerWhatTheDeviceGranted() {
        // Both checks answer false through their scripts while nothing is granted.
        PermissionUtils.hasNotificationPermission("window.onNotify(%s)");
        PermissionUtils.hasLocationPermission("window.onLocation(%s)");
        assertEquals("window.onNotify(false)", awaitScript("window.onNotify("));
        assertEquals("window.onLocation(false)", awaitScript("window.onLocation("));

        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS,
                android.Manifest.permission.ACCESS_FINE_LOCATION);
        // New prefixes keep awaitScript from matching the earlier false answers.
        PermissionUtils.hasNotificationPermission("window.onNotify2(%s)");
        PermissionUtils.hasLocationPermission("window.onLocation2(%s)");
        assertEquals("window.onNotify2(true)", awaitScript("window.onNotify2("));
        assertEquals("window.onLocation2(true)", awaitScript("window.onLocation2("));
    }

    @Test
    public void locationSettingsOpenThePermissionPageOrFallBackToAppDetails() {
        // With no activity handling the permission page, the helper falls back to the app details
        // screen for this package.
        PermissionUtils.openLocationPermissionSettings();
        Intent details = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.TalraNex.FShIOEkR", details.getDataString());

        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.Permissions");
        // Once a settings activity handles MANAGE_APP_PERMISSION in the default category, the
        // helper opens that page for the location permission group instead.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(settings);
        IntentFilter filter = new IntentFilter("android.settings.MANAGE_APP_PERMISSION");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(settings, filter);
        PermissionUtils.openLocationPermissionSettings();
        Intent page = nextStarted();
        assertEquals("android.settings.MANAGE_APP_PERMISSION", page.getAction());
        assertEquals(android.Manifest.permission_group.LOCATION, page.getStringExtra("android.intent.extra.PERMISSION_GROUP_NAME"));
    }
}
