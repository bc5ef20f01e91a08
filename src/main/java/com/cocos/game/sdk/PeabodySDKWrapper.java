package com.cocos.game.sdk;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cocos.game.AppActivity;
import com.cocos.game.tools.TSJHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Java-side wrapper for the PeabodySDK public API.
 * <p>
 * Results are delivered back to the TS layer as a JSON string through
 * {@link TSJHelper#callbackTS}.
 */
public class PeabodySDKWrapper {
    private static final String TAG = "PeabodySDKWrapper";

    // ── Configuration ──────────────────────────────────────────────
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";

    // Default verify URL; overridden by PHP_URL from GameConfig.json when available.
    private static final String DEFAULT_VERIFY_URL = "https://api.game.example/mm/geo_verify.php";

    // Resolved on first use from GameConfig.json PHP_URL + "/mm/geo_verify.php", or the default URL
    private static String sVerifyUrl;


    private static final Long CLOUD_PROJECT_NUMBER = null;
    private static final String HAND_SHAKE_URL = null;

    // ── State ──────────────────────────────────────────────────────
    private static Activity mActivity;
    private static String mCallback;
    private static String mExternalId;
    private static String mExternalEmail;

    // ── Permission ─────────────────────────────────────────────────
    /** Request code for ACCESS_FINE_LOCATION */
    public static final int PERMISSION_REQUEST_CODE = 1008611;

    // ── URL Resolution ─────────────────────────────────────────────

    /**
     * Read GameConfig.json from assets and extract PHP_URL.
     * Build the verify URL as PHP_URL + "/mm/geo_verify.php".
     * Falls back to default URL if GameConfig.json is missing or parsing fails.
     */
    private static String buildVerifyUrl() {
        if (sVerifyUrl != null) return sVerifyUrl;

        try {
            InputStream is = mActivity.getAssets().open("GameConfig.json");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();

            JSONObject config = new JSONObject(sb.toString());
            String phpUrl = config.optString("PHP_URL", "");
            if (!phpUrl.isEmpty()) {
                sVerifyUrl = phpUrl + "/mm/geo_verify.php";
                Log.i(TAG, "buildVerifyUrl: " + sVerifyUrl);
                return sVerifyUrl;
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to read GameConfig.json: " + e.getMessage());
        }

        sVerifyUrl = DEFAULT_VERIFY_URL;
        Log.i(TAG, "buildVerifyUrl: fallback to default URL=" + sVerifyUrl);
        return sVerifyUrl;
    }

    public static void init(Activity activity) {
        mActivity = activity;
        String url = buildVerifyUrl();

        Log.i(TAG, "init: VERIFY_URL=" + url);

        try {
            GeoFence.configureWithClientId(activity,
                    CLIENT_ID,
                    CLOUD_PROJECT_NUMBER,
                    null,
                    HAND_SHAKE_URL,
                    url);
            Log.i(TAG, "SDK initialized. clientId=" + CLIENT_ID + ", serverURL=" + url);
        } catch (Exception e) {
            Log.e(TAG, "Init failed: " + e.getMessage());
        }
    }


    // ── Verify Location (with permission flow) ──────────────────────

    /**
     * Verify the user's location.
     * <p>
     * If ACCESS_FINE_LOCATION has not been granted, the system permission
     * dialog is triggered. The verification continues only after the user
     * grants the permission.
     *
     * @param callback name of the TS callback function
     */
    public static void verifyLocation(String extern_id, String extern_email, String callback) {
        mCallback = callback;
        mExternalId = extern_id;
        mExternalEmail = extern_email;

        // Check ACCESS_FINE_LOCATION permission
        if (ContextCompat.checkSelfPermission(AppActivity.mActivity,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            Log.i(TAG, "Requesting ACCESS_FINE_LOCATION permission...");
            ActivityCompat.requestPermissions(AppActivity.mActivity,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSION_REQUEST_CODE);
            // The verification will continue in onRequestPermissionsResult
            return;
        }

        // Permission already granted — proceed directly
        performVerifyLocation();
    }

    /**
     * Actually performs the SDK verification. Called after permission is confirmed.
     */
    private static void performVerifyLocation() {
        PeabodyBridge.verifyLocation(mExternalId, mExternalEmail, new PeabodyCallback() {
            @Override
            public void onSuccess(boolean isCompliant, int score, String reason) {
                Log.i(TAG, "Verdict: compliant=" + isCompliant + ", score=" + score + " reason=" + reason);
                callbackToTS(isCompliant, score, reason);
            }

            @Override
            public void onError(String error) {
                Log.w(TAG, "Verification failed: " + error);
                callbackToTS(false, 100, error);
            }
        });
    }

    /**
     * Handles the user's response to the location permission request.
     * <p>
     * If granted, proceed with verification.
     * If denied, immediately return a non-compliant verdict.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSION_REQUEST_CODE) return;

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Permission granted. Proceeding with location verification.");
            performVerifyLocation();
        } else {
            Log.w(TAG, "Permission denied by user.");
            callbackToTS(false, 100,
                    "Location permission denied. Verification cannot proceed.");
        }
    }

    // ── Internal helpers ───────────────────────────────────────────

    private static void callbackToTS(boolean isCompliant, int score, String reason) {
        if (mCallback != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("isCompliant", isCompliant);
                json.put("score", score);
                if (reason != null) json.put("error", reason);
                TSJHelper.callbackTS(json.toString(), mCallback);
            } catch (JSONException e) {
                Log.e(TAG, "JSON error: " + e.getMessage());
            }
        }
    }

    // ── Utility ────────────────────────────────────────────────────

    /**
     * Check if the app is a debuggable build.
     */
    public static boolean isDebuggable() {
        return (mActivity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

}
