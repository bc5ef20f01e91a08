/*
 * Verifies the device's location against a remote service. It gathers location (from a 15-minute
 * local cache or the fused location provider), Wi-Fi BSSID, root, VPN and secondary-display
 * signals, and a Play Integrity token, then POSTs an HMAC-signed JSON payload and hands a
 * PeabodyVerdict to the caller on the main thread. One of the two configure methods must run
 * first, since verifyLocation fails fast while context is null; it selects API-key mode or
 * client-ID mode, where a session token from the handshake proxy is fetched and cached. Work hops
 * between a four-thread executor and the main looper, and all state lives in static fields shared
 * by every call. Optional monitoring reruns verification from a one-minute main-thread heartbeat.
 */
package com.cocos.game.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.Display;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

public class GeoFence {

    private GeoFence() {}

    // MARK: - Static Properties
    private static Context context;
    /**
     * Last identifiers passed to verifyLocation or startMonitoring; the heartbeat reuses them for
     * each scheduled verification.
     */
    private static String mExternalId;
    private static String mExternalEmail;
    private static final String TAG = "GeoFence";
    /**
     * Reported as sdkVersion in every payload.
     */
    private static final String SDK_VERSION = "1.1.0";
    /**
     * Ten seconds; after this getCurrentLocation cancels the fresh-fix request and falls back to
     * the last known location.
     */
    private static final long LOCATION_TIMEOUT_MS = 10_000;

    /**
     * One UTC timestamp feeds both the nonce input and the payload, so both carry the same second
     * regardless of the device zone. SimpleDateFormat is not thread-safe, so each verification
     * formats with its own clone.
     */
    private static final SimpleDateFormat LOCATION_DATE_FORMAT;
    static {
        LOCATION_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        LOCATION_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Shared by every verification. One call queues three tasks on it in turn (checks, payload
     * assembly, then geocoding plus network), and the blocking HTTP calls hold a thread while they
     * wait.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(4);
    /**
     * Main-looper handler that delivers verification results and schedules the location timeout.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Debug logging
    private static boolean isDebugLoggingEnabled = false;

    // Monitoring
    private static boolean isMonitoring = false;
    /**
     * Milliseconds between monitored verifications; the heartbeat only checks it once a minute, so
     * the effective period rounds up to the next 60-second tick.
     */
    private static long monitoringInterval = 900_000; // Default 15 mins
    /**
     * Set by startMonitoring and cleared by stopMonitoring; heartbeat results are dropped once it
     * is null.
     */
    private static PeabodyConsumer<Result<PeabodyVerdict>> monitoringCallback;
    /**
     * Posts heartbeatRunnable on the main looper; stopMonitoring removes pending posts from it.
     */
    private static final Handler monitoringHandler = new Handler(Looper.getMainLooper());
    /**
     * Wall-clock millis when the last monitored verification was dispatched, not when it
     * completed.
     */
    private static long lastHeartbeatTime = 0;

    /**
     * Null until a configure method runs; until then the location cache neither reads nor writes.
     */
    private static volatile SharedPreferences prefs;
    private static final String PREF_NAME = "geo_fence_prefs";
    private static final String CACHE_KEY_LAT = "peabody_cache_lat";
    private static final String CACHE_KEY_LON = "peabody_cache_lon";
    private static final String CACHE_KEY_TIMESTAMP = "peabody_cache_timestamp";
    /**
     * 900 seconds, compared against ages measured in whole seconds.
     */
    private static final long CACHE_EXPIRY_SECONDS = 15 * 60;

    /**
     * Set only in API-key mode; when non-null it is sent in the body and used as the HMAC key.
     */
    private static String apiKey;
    /**
     * When null, preparePlayIntegrityToken skips Play Integrity and reports "no-project" as the
     * token.
     */
    private static Long cloudProjectNumber;
    /**
     * Verification endpoint; left null in API-key mode when the string does not parse.
     */
    private static URL serverURL;
    /**
     * Sent in the handshake and in every payload, as an empty string when unset.
     */
    private static String clientId;
    /**
     * Non-null only after client-ID configuration; its presence makes every verification fetch or
     * reuse a session token first.
     */
    private static URL handshakeProxyURL;
    /**
     * Cached handshake token, reused until five minutes before tokenExpiration;
     * performServerVerification sends it in place of the API key when present.
     */
    private static String sessionToken;
    private static Date tokenExpiration;
    /**
     * One client for both the handshake and the verification POST, so both share its 30-second
     * connect and read timeouts.
     */
    private static final OkHttpClient httpClient;
    private static final long NETWORK_TIMEOUT_MS = 30_000;

    // MARK: - Callback Interfaces

    /** Java-compatible callback for async Peabody results. */
    public interface PeabodyConsumer<T> {
        /**
         * Called once per request with the outcome. Verification results arrive on the main
         * thread, except the not-configured failure, which runs on the caller's thread.
         */
        void accept(T value);
    }

    // MARK: - Debug Logging

    /**
     * Call this method to enable detailed GeoFence debug logging
     */
    public static void enableDebugLogging() {
        isDebugLoggingEnabled = true;
    }

    /**
     * Writes to Logcat only after enableDebugLogging; otherwise the message is built and
     * discarded.
     */
    private static void debugLog(String message) {
        if (isDebugLoggingEnabled) {
            Log.d(TAG, message);
        }
    }

    /**
     * Error-level counterpart of debugLog, attaching the stack trace when one is given.
     */
    private static void debugLogError(String message, Throwable e) {
        if (isDebugLoggingEnabled) {
            if (e != null) {
                Log.e(TAG, message, e);
            } else {
                Log.e(TAG, message);
            }
        }
    }

    private static void debugLogError(String message) {
        debugLogError(message, null);
    }

    /**
     * Starts background monitoring.
     */
    public static void startMonitoring(Context ctx, long intervalMillis, String externalId, String externalEmail, PeabodyConsumer<Result<PeabodyVerdict>> callback) {
        // Keeps the application context so the static field does not hold on to an Activity.
        context = ctx.getApplicationContext();
        monitoringInterval = intervalMillis;
        monitoringCallback = callback;
        mExternalId = externalId;
        mExternalEmail = externalEmail;
        isMonitoring = true;
        lastHeartbeatTime = System.currentTimeMillis();
        // Runs one verification immediately, delivered straight to callback rather than through
        // monitoringCallback.
        verifyLocation(mExternalId, mExternalEmail, callback);
        // First heartbeat one minute from now; since lastHeartbeatTime was just set, the next
        // verification waits a full interval.
        monitoringHandler.postDelayed(heartbeatRunnable, 60_000);
    }

    /**
     * Removes pending heartbeats, and clearing monitoringCallback drops results of monitored
     * verifications already in flight; the immediate first verification still reaches its own
     * callback.
     */
    public static void stopMonitoring() {
        isMonitoring = false;
        monitoringHandler.removeCallbacks(heartbeatRunnable);
        monitoringCallback = null;
    }

    /**
     * Ticks every 60 seconds on the main looper and starts a verification once the interval has
     * passed since the last one.
     */
    private static final Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            // A tick already dequeued when monitoring stopped ends here without rescheduling,
            // which ends the loop.
            if (!isMonitoring) return;
            long currentTime = System.currentTimeMillis();
            // With a 90000 ms interval, the tick at 60 s sees 60000 < 90000 and waits, while the
            // tick at 120 s sees 120000 and verifies, so checks land every 120 s.
            if (currentTime - lastHeartbeatTime >= monitoringInterval) {
                verifyLocation(mExternalId, mExternalEmail, result -> {
                    // Read at delivery time, so a stop while the request runs suppresses the
                    // result.
                    if (monitoringCallback != null) {
                        monitoringCallback.accept(result);
                    }
                });
                // Marked at dispatch, so a slow verification does not push back the next one.
                lastHeartbeatTime = currentTime;
            }
            // Reschedules itself whether or not a verification started.
            monitoringHandler.postDelayed(this, 60_000);
        }
    };

    /**
     * Immutable result handed to callers. Address fields are empty strings when reverse geocoding
     * found nothing, and reason falls back to "Verified" when the server gave none.
     */
    public static class PeabodyVerdict {
        public final boolean isCompliant;
        public final int score;
        public final String reason;
        /**
         * Time the verdict was built on the device, not the time of the location fix.
         */
        public final Date timestamp;
        public final double latitude;
        public final double longitude;
        public final String bssid;
        public final String streetAddress;
        public final String city;
        public final String state;
        public final String country;
        public final String ipAddress;
        public final String deviceTimeZone;
        public final String locationTimeZone;
        public final boolean isScreenCaptured;
        public final String externalId;
        public final String externalEmail;

        public PeabodyVerdict(boolean isCompliant, int score, String reason, Date timestamp,
                              double latitude, double longitude, String bssid,
                              String streetAddress, String city, String state, String country,
                              String ipAddress, String deviceTimeZone, String locationTimeZone,
                              boolean isScreenCaptured, String externalId, String externalEmail) {
            this.isCompliant = isCompliant;
            this.score = score;
            this.reason = reason;
            this.timestamp = timestamp;
            this.latitude = latitude;
            this.longitude = longitude;
            this.bssid = bssid;
            this.streetAddress = streetAddress;
            this.city = city;
            this.state = state;
            this.country = country;
            this.ipAddress = ipAddress;
            this.deviceTimeZone = deviceTimeZone;
            this.locationTimeZone = locationTimeZone;
            this.isScreenCaptured = isScreenCaptured;
            this.externalId = externalId;
            this.externalEmail = externalEmail;
        }
    }

    /** Lightweight Result type for Java callers. */
    public static class Result<T> {
        /**
         * The factories set only one of value and error; isSuccess checks only error, so
         * success(null) still reports success.
         */
        private final T value;
        private final Exception error;

        private Result(T value, Exception error) {
            this.value = value;
            this.error = error;
        }

        public static <T> Result<T> success(T value) { return new Result<>(value, null); }
        public static <T> Result<T> failure(Exception error) { return new Result<>(null, error); }
        public boolean isSuccess() { return error == null; }
        public T getOrNull() { return value; }
        public Exception getErrorOrNull() { return error; }
    }

    static {
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(NETWORK_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(NETWORK_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .build();
    }

    /** Configuration with API key. */
    public static void configureWithApiKey(Context ctx, String key, Long projectNumber, String urlOverride) {
        // API-key mode. This clears the handshake proxy, client ID and any cached session token,
        // so the body carries the API key and the HMAC key is the API key.
        context = ctx.getApplicationContext();
        // Prefs must be set here for the location cache to work; both configure methods open the
        // same file.
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        apiKey = key;
        cloudProjectNumber = projectNumber;
        // A null override selects the built-in endpoint.
        String urlStr = (urlOverride != null) ? urlOverride : "https://www.verify-service.example/verify.php";
        try {
            serverURL = new URL(urlStr);
        } catch (Exception e) {
            // A malformed URL is swallowed and leaves serverURL null rather than failing
            // configuration.
            serverURL = null;
        }
        handshakeProxyURL = null;
        clientId = null;
        sessionToken = null;
        tokenExpiration = null;
    }

    /** Configuration using client ID and handshake proxy. */
    public static void configureWithClientId(Context ctx, String cid, Long projectNumber,
                                             String appId, String handshakeProxyUrl, String serverUrl) {
        // Client-ID mode; clearing apiKey makes the payload carry the session token and makes that
        // token the HMAC key.
        context = ctx.getApplicationContext();
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        clientId = cid;
        cloudProjectNumber = projectNumber;
        try {
            if (handshakeProxyUrl != null) handshakeProxyURL = new URL(handshakeProxyUrl);
            String urlStr = (serverUrl != null) ? serverUrl : "https://www.verify-service.example/verify.php";
            serverURL = new URL(urlStr);
        } catch (Exception e) {
            debugLogError("Failed to parse URLs", e);
        }
        apiKey = null;
        sessionToken = null;
        tokenExpiration = null;
    }

    /**
     * Returns the cached session token or a freshly fetched one, and an empty string on any
     * failure. It is synchronized, so concurrent verifications run one handshake at a time and
     * later ones reuse the token the first stored.
     */
    private static synchronized String fetchSessionTokenSync(String externalId, String externalEmail) {
        // Empty when no proxy is configured; the only caller asks only when one is.
        if (handshakeProxyURL == null) return "";
        if (sessionToken != null && tokenExpiration != null) {
            long timeUntilExpiry = tokenExpiration.getTime() - System.currentTimeMillis();
            // Reuse needs more than five minutes left: a token expiring in 4 minutes is refetched,
            // one expiring in 10 is reused.
            if (timeUntilExpiry > 5 * 60 * 1000) {
                debugLog("Reusing cached session token (expires " + tokenExpiration + ")");
                return sessionToken;
            }
        }
        try {
            JSONObject reqBody = new JSONObject();
            reqBody.put("clientId", clientId != null ? clientId : "");
            // Blank identifiers are left out of the request rather than sent empty.
            if (externalId != null && !externalId.trim().isEmpty()) reqBody.put("externalId", externalId);
            if (externalEmail != null && !externalEmail.trim().isEmpty()) reqBody.put("externalEmail", externalEmail);

            debugLog("Fetching session token from handshake proxy: " + handshakeProxyURL);

            okhttp3.MediaType JSON = okhttp3.MediaType.parse("application/json; charset=utf-8");
            okhttp3.RequestBody body = okhttp3.RequestBody.create(reqBody.toString(), JSON);
            okhttp3.Request req = new okhttp3.Request.Builder()
                    .url(handshakeProxyURL)
                    .post(body)
                    .build();

            // Blocking call, made from an executor thread; try-with-resources closes the response.
            try (okhttp3.Response response = httpClient.newCall(req).execute()) {
                String responseString = (response.body() != null) ? response.body().string() : "";
                debugLog("Handshake proxy responded with HTTP " + response.code());

                if (response.isSuccessful()) {
                    JSONObject json = new JSONObject(responseString);
                    String token = json.optString("sessionToken", "");
                    // Lifetime in seconds, one day by default; with 86400 the token is reused for
                    // 86100 s before the five-minute margin forces a refresh.
                    long expiresIn = json.optLong("expiresIn", 86400);
                    // An empty token is returned but not cached, and the caller treats it as a
                    // failure.
                    if (!token.isEmpty()) {
                        sessionToken = token;
                        tokenExpiration = new Date(System.currentTimeMillis() + (expiresIn * 1000L));
                    }
                    return token;
                } else {
                    debugLogError("Handshake proxy returned HTTP " + response.code() + ": " + responseString);
                }
            }
        } catch (Exception e) {
            debugLogError("Handshake proxy error", e);
        }
        // Non-2xx responses and exceptions, including malformed JSON, end here.
        return "";
    }

    /**
     * Coordinates as stored in SharedPreferences, which hold floats rather than doubles.
     */
    private static class CacheResult {
        final float lat;
        final float lon;

        CacheResult(float lat, float lon) {
            this.lat = lat;
            this.lon = lon;
        }
    }

    /**
     * Returns the cached fix while it is younger than CACHE_EXPIRY_SECONDS, otherwise null, so the
     * caller asks for a live location.
     */
    private static CacheResult checkLocationCache() {
        if (prefs == null) {
            debugLog("Cache miss: prefs is null");
            return null;
        }
        // Timestamp is stored as a long epoch value in seconds
        long timestamp = prefs.getLong(CACHE_KEY_TIMESTAMP, 0);
        if (timestamp <= 0) {
            debugLog("Cache miss: no cached timestamp (value=" + timestamp + ")");
            return null;
        }
        // Epoch seconds, matching what saveLocationCache writes.
        long now = System.currentTimeMillis() / 1000;
        long age = now - timestamp;
        // Saved at 1000 s: at 1899 s the age is 899 and the cache hits; at 1900 s the age equals
        // 900 and it misses.
        if (age >= CACHE_EXPIRY_SECONDS) {
            debugLog("Cache miss: expired (age=" + age + "s, limit=" + CACHE_EXPIRY_SECONDS + "s)");
            return null;
        }
        float lat = prefs.getFloat(CACHE_KEY_LAT, 0.0f);
        float lon = prefs.getFloat(CACHE_KEY_LON, 0.0f);
        // (0, 0) is also what getFloat returns for missing keys, so it counts as no entry.
        if (!isValidCoordinate(lat, lon)) {
            debugLog("Cache miss: coordinates are (0, 0)");
            return null;
        }
        debugLog("Using cached location from " + age + "s ago");
        return new CacheResult(lat, lon);
    }

    /**
     * Reached only after a compliant server verdict on a live, non-zero fix, so calls within the
     * next 15 minutes skip the location request.
     */
    private static void saveLocationCache(double lat, double lon) {
        if (prefs == null) return;
        debugLog("saveLocationCache: lat=" + String.format(Locale.US, "%.6f", lat) + ", lon=" + String.format(Locale.US, "%.6f", lon));
        SharedPreferences.Editor editor = prefs.edit();
        // Narrowing to float keeps about seven significant digits, so a cached coordinate may
        // differ from the reported one around the sixth decimal place.
        editor.putFloat(CACHE_KEY_LAT, (float) lat);
        editor.putFloat(CACHE_KEY_LON, (float) lon);
        // Store as long to match how checkLocationCache reads it with getLong
        editor.putLong(CACHE_KEY_TIMESTAMP, System.currentTimeMillis() / 1000);
        // apply writes to disk asynchronously, but the in-memory values are visible to the next
        // checkLocationCache at once.
        editor.apply();
        debugLog("Cached new location after successful verification");
    }

    /**
     * Entry point for one verification. It fails fast when unconfigured; otherwise it runs the
     * device checks and the location step on the executor, then continues in
     * proceedWithVerification.
     */
    public static void verifyLocation(String externalId, String externalEmail, PeabodyConsumer<Result<PeabodyVerdict>> callback) {
        if (context == null) {
            // Delivered synchronously on the caller's thread, unlike every later result, which is
            // posted to the main looper.
            callback.accept(Result.failure(new Exception("SDK not configured.")));
            return;
        }
        // Kept for the monitoring heartbeat. The payload, handshake and verdict use this call's
        // parameters, so an overlapping call cannot replace them.
        mExternalId = externalId;
        mExternalEmail = externalEmail;

        // Root, display and VPN checks run once per call, before the location is known.
        executor.execute(() -> {
            boolean rooted = checkRootStatus();
            boolean captured = checkScreenCaptureStatus(context);
            boolean vpnActive = checkVPNActive(context);

            // Check cache first — skip GPS entirely if we have a fresh location
            CacheResult cached = checkLocationCache();
            // Cached coordinates go on with fromCache=true and mocked=false, so they are not
            // written back to the cache and no mock check is repeated.
            if (cached != null) {
                debugLog("Location cache hit, skipping GPS");
                proceedWithVerification(cached.lat, cached.lon, true, false,
                        rooted, captured, vpnActive, externalId, externalEmail, callback);
                return;
            }

            // Cache miss — request the current location, then continue verification
            getCurrentLocation(context, location -> {
                // No location becomes (0, 0), which later skips geocoding and caching but is still
                // sent to the server.
                double lat = (location != null) ? location.getLatitude() : 0.0;
                double lon = (location != null) ? location.getLongitude() : 0.0;
                // A missing location counts as not mocked.
                boolean mocked = location != null && isLocationMocked(location);
                // This callback runs on the main thread, so proceedWithVerification moves the
                // remaining work back onto the executor.
                proceedWithVerification(lat, lon, false, mocked,
                        rooted, captured, vpnActive, externalId, externalEmail, callback);
            });
        });
    }

    private static boolean isLocationMocked(Location location) {
        // Location.isMock exists from API 31; earlier releases use isFromMockProvider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return location.isMock();
        }
        return location.isFromMockProvider();
    }

    /**
     * Collects BSSID, IP and a Play Integrity token, then posts the verification request
     * and delivers the verdict on the main thread.
     */
    private static void proceedWithVerification(double lat, double lon, boolean fromCache, boolean isMocked,
                                                boolean rooted, boolean captured, boolean vpnDetected,
                                                String externalId, String externalEmail,
                                                PeabodyConsumer<Result<PeabodyVerdict>> callback) {
        // A new executor task, because the caller may be the main-thread location callback.
        executor.execute(() -> {
            // 1. IP address
            String publicIp = fetchPublicIPAddress();
            String ip = (publicIp == null) ? "unknown" : publicIp;

            // 2. BSSID
            String bssid = getWifiBssid(context).toLowerCase();

            // 3. Build timestamp
            String timestamp = ((SimpleDateFormat) LOCATION_DATE_FORMAT.clone()).format(new Date());
            String bundleId = (context.getPackageName() != null) ? context.getPackageName() : "";

            // 4. Compute nonce deterministically from location+BSSID+timestamp+bundleId
            String latFmt = String.format(Locale.US, "%.6f", lat);
            String lonFmt = String.format(Locale.US, "%.6f", lon);
            // At 37.422 and -122.084 the input starts "37.422000|-122.084000|", followed by the
            // lowercase BSSID, the UTC timestamp and the package name; the payload later carries
            // the same timestamp, BSSID and package name.
            String nonceInput = latFmt + "|" + lonFmt + "|" + bssid + "|" + timestamp + "|" + bundleId;
            // Binds the Play Integrity token to this request's coordinates, network and second.
            String nonce = generateHexNonce(nonceInput);

            // 5. Request Play Integrity token (async)
            preparePlayIntegrityToken(context, nonce, playIntegrityToken -> {
                // Reverse geocoding + server POST on executor
                executor.execute(() -> {
                    // Device zone ID, sent as the payload's deviceTimeZone and placed in both
                    // verdict time zone fields.
                    String timezone = TimeZone.getDefault().getID();

                    // Only a zero latitude skips the geocoder, which blocks this executor thread.
                    Address addrObj = (lat != 0.0) ? reverseGeocode(context, lat, lon) : null;

                    // In client-ID mode verification stops with a failure when no token can be
                    // obtained; the fetch also stores the token that performServerVerification
                    // reads.
                    if (handshakeProxyURL != null && fetchSessionTokenSync(externalId, externalEmail).isEmpty()) {
                        mainHandler.post(() -> callback.accept(Result.failure(new Exception("Failed to obtain session token from handshake proxy."))));
                        return;
                    }

                    // Does not throw: HTTP and parse failures come back as non-compliant results
                    // with risk score 100.
                    ServerResult result = performServerVerification(
                            context, lat, lon, timestamp, bssid, ip, timezone, addrObj,
                            rooted, isMocked, captured, vpnDetected, playIntegrityToken, nonce, externalId, externalEmail);

                    // Only save to cache if the server confirmed compliance — don't pin bad locations
                    if (result.isCompliant && !fromCache && isValidCoordinate(lat, lon)) {
                        saveLocationCache(lat, lon);
                    }

                    // Built on the executor and posted to the main looper. Server failures still
                    // arrive as Result.success with isCompliant false; once configured, only a
                    // missing session token produces Result.failure.
                    PeabodyVerdict verdict = new PeabodyVerdict(
                            result.isCompliant, result.riskScore,
                            (result.reason != null) ? result.reason : "Verified",
                            new Date(), lat, lon, bssid,
                            (addrObj != null) ? addrObj.getAddressLine(0) : "",
                            (addrObj != null) ? addrObj.getLocality() : "",
                            (addrObj != null) ? addrObj.getAdminArea() : "",
                            (addrObj != null) ? addrObj.getCountryName() : "",
                            ip, timezone, timezone, captured, externalId, externalEmail);

                    mainHandler.post(() -> callback.accept(Result.success(verdict)));
                });
            });
        });
    }

    /**
     * SHA-256 of the UTF-8 input, rendered as 64 lowercase hex characters.
     */
    private static String generateHexNonce(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                String hex = String.format("%02x", b);
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (Exception e) {
            // If SHA-256 is unavailable, the nonce falls back to 32 random hex characters that no
            // longer derive from the input.
            return UUID.randomUUID().toString().replace("-", "");
        }
    }

    /**
     * Returns the connected access point's BSSID, replacing a placeholder value with a match from
     * Wi-Fi scan results or the ARP table. Yields "unknown" when nothing is available, and "error"
     * on an exception or a missing WifiManager.
     */
    private static String getWifiBssid(Context ctx) {
        try {
            WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return "error";

            WifiInfo info = wm.getConnectionInfo();
            String bssid = (info != null) ? info.getBSSID() : "";
            // WifiInfo returns the SSID quoted; the quotes are stripped so it compares equal to
            // ScanResult.SSID.
            String currentSSID = (info != null) ? info.getSSID().replace("\"", "") : "";

            // Placeholder BSSIDs (1e:9e:cc... or 02:00:00:00:00:00) hide the real access point
            if (bssid != null && (bssid.toLowerCase().startsWith("1e:9e:cc") || "02:00:00:00:00:00".equals(bssid))) {
                // Scan results stay null if reading them throws, which skips both passes.
                List<ScanResult> results = null;
                try {
                    results = wm.getScanResults();
                } catch (Exception ignored) {}

                if (results != null) {
                    // Pass 1: look for our specific prefix 26:b0
                    for (ScanResult r : results) {
                        // The first result with this prefix wins, even if its SSID differs from
                        // the connected network.
                        if (r.BSSID != null && r.BSSID.toLowerCase().startsWith("26:b0")) {
                            return r.BSSID;
                        }
                    }
                    // Pass 2: any scan result matching our SSID
                    for (ScanResult r : results) {
                        // Second choice is the first result on the same SSID whose BSSID is not
                        // itself a placeholder; with several access points on one SSID, the order
                        // of the scan list decides.
                        if (currentSSID != null && currentSSID.equals(r.SSID)
                                && r.BSSID != null && !r.BSSID.toLowerCase().startsWith("1e:9e:cc")
                                && !"02:00:00:00:00:00".equals(r.BSSID)) {
                            return r.BSSID;
                        }
                    }
                }

                // Try ARP fallback if real MAC is hidden and scan results didn't find a match
                String arpBssid = getBssidFromArp(ctx);
                // Accepted only if it looks like a MAC and does not start with 00:00.
                if (arpBssid != null && arpBssid.contains(":") && !arpBssid.startsWith("00:00")) {
                    return arpBssid;
                }
            }

            // Fallback to standard BSSID (or unknown if it's still suppressed)
            return (bssid == null || bssid.isEmpty()) ? "unknown" : bssid;
        } catch (Exception e) {
            // The string "error" then goes into the nonce and payload like any BSSID.
            return "error";
        }
    }

    /**
     * Attempt to resolve the router's real MAC from the kernel ARP table.
     */
    private static String getBssidFromArp(Context ctx) {
        // Looks up the default gateway's hardware address in /proc/net/arp; returns null when any
        // step fails.
        try {
            WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return null;

            DhcpInfo dhcp = wm.getDhcpInfo();
            if (dhcp == null) return null;

            // DhcpInfo.gateway holds the address with its first octet in the low byte, so
            // 0x0101A8C0 becomes 192.168.1.1.
            String gatewayIp = (dhcp.gateway & 0xFF) + "." +
                    ((dhcp.gateway >> 8) & 0xFF) + "." +
                    ((dhcp.gateway >> 16) & 0xFF) + "." +
                    ((dhcp.gateway >> 24) & 0xFF);

            File arpFile = new File("/proc/net/arp");
            if (!arpFile.exists()) return null;

            try (java.io.FileInputStream fis = new java.io.FileInputStream(arpFile);
                 java.io.InputStreamReader isr = new java.io.InputStreamReader(fis, StandardCharsets.UTF_8);
                 java.io.BufferedReader br = new java.io.BufferedReader(isr)) {

                String line;
                // The first line holds column titles.
                br.readLine(); // Skip header
                while ((line = br.readLine()) != null) {
                    if (line.contains(gatewayIp)) {
                        String[] parts = line.split("\\s+");
                        // Columns are IP address, HW type, Flags, HW address, Mask and Device, so
                        // index 3 is the MAC; an all-zero entry is skipped and the search
                        // continues.
                        if (parts.length >= 4 && parts[3].contains(":") && !"00:00:00:00:00:00".equals(parts[3])) {
                            return parts[3];
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    /** Lightweight VPN detection via ConnectivityManager */
    private static boolean checkVPNActive(Context ctx) {
        // True only when the active network reports a VPN transport; a missing service, network or
        // capabilities, or an exception, reads as no VPN.
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            Network network = cm.getActiveNetwork();
            if (network == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Requests a Play Integrity token bound to the given nonce.
     *
     * Skips with "no-project" if cloudProjectNumber is not set; reports "error" on failure.
     */
    private static void preparePlayIntegrityToken(Context ctx, String nonce, PeabodyConsumer<String> callback) {
        // The callback fires synchronously here, before any Play Services call.
        if (cloudProjectNumber == null) {
            // No cloud project number configured — skip Play Integrity
            callback.accept("no-project");
            return;
        }

        try {
            IntegrityManager integrityManager = IntegrityManagerFactory.create(ctx);

            IntegrityTokenRequest request = IntegrityTokenRequest.builder()
                    .setCloudProjectNumber(cloudProjectNumber)
                    .setNonce(nonce)
                    .build();

            // Listeners added without an executor run on the main thread, which is why the
            // continuation re-enters the executor.
            Task<IntegrityTokenResponse> task = integrityManager.requestIntegrityToken(request);
            // A failed request reports "error" instead of stopping, so verification continues.
            task.addOnSuccessListener(response -> callback.accept(response.token()))
                .addOnFailureListener(e -> callback.accept("error"));

        } catch (Exception e) {
            callback.accept("error");
        }
    }

    /**
     * Reports capture when any display other than the default one is not off, such as a mirrored
     * or virtual display; the default display is never counted.
     */
    private static boolean checkScreenCaptureStatus(Context ctx) {
        try {
            DisplayManager dm = (DisplayManager) ctx.getSystemService(Context.DISPLAY_SERVICE);
            if (dm == null) return false;

            for (Display display : dm.getDisplays()) {
                // STATE_OFF means screen is off, which is normal
                if (display.getState() == Display.STATE_OFF) continue;

                // Check if display is secondary (0 is primary)
                if (display.getDisplayId() != Display.DEFAULT_DISPLAY) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Delivers a fresh fused-location fix, else the last known location, else null; the callback
     * runs on the main thread.
     */
    private static void getCurrentLocation(Context ctx, PeabodyConsumer<Location> callback) {
        FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(ctx);
        CancellationTokenSource cancellationTokenSource = new CancellationTokenSource();

        // 1. Force stop after 10 seconds
        mainHandler.postDelayed(cancellationTokenSource::cancel, LOCATION_TIMEOUT_MS);

        // Cancelling a request that has already completed has no effect, so the delayed cancel can
        // stay queued.
        try {
            // 2. Ask FLP for a fresh fix (PRIORITY_BALANCED_POWER_ACCURACY)
            client.getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, cancellationTokenSource.getToken())
                    .addOnSuccessListener(freshLocation -> {
                        // A successful request can still yield null when no fix is available.
                        if (freshLocation != null) {
                            callback.accept(freshLocation);
                        } else {
                            // Fallback to stale location
                            client.getLastLocation()
                                    .addOnSuccessListener(callback::accept)
                                    .addOnFailureListener(e -> callback.accept(null));
                        }
                    })
                    .addOnFailureListener(e -> {
                        // Location error: fall back to the last known location
                        client.getLastLocation()
                                .addOnSuccessListener(callback::accept)
                                .addOnFailureListener(err -> callback.accept(null));
                    })
                    .addOnCanceledListener(() -> {
                        // Cancelled by the timeout: fall back to the last known location
                        client.getLastLocation()
                                .addOnSuccessListener(callback::accept)
                                .addOnFailureListener(e -> callback.accept(null));
                    });

        } catch (SecurityException e) {
            // Thrown when location permission is missing; reported as null, which leads to (0, 0).
            callback.accept(null);
        }
    }

    /**
     * Best-effort lookup of one address; an exception or an empty list yields null.
     */
    private static Address reverseGeocode(Context ctx, double lat, double lon) {
        try {
            Geocoder geocoder = new Geocoder(ctx, Locale.getDefault());
            // Blocking geocoder call, so it must run off the main thread.
            List<Address> addresses = geocoder.getFromLocation(lat, lon, 1);
            if (addresses != null && !addresses.isEmpty()) return addresses.get(0);
        } catch (Exception ignored) {}
        return null;
    }

    /** Checks for root artifacts (su binary, superuser packages). */
    private static boolean checkRootStatus() {
        // Marks the device as rooted when any one of these paths exists; nothing beyond file
        // existence is checked.
        String[] paths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/su/bin/su"};
        for (String path : paths) {
            if (new File(path).exists()) return true;
        }
        return false;
    }

    /** HMAC-SHA256 signature for server authentication. */
    private static String signPayload(String payload, String key) {
        // Base64 HMAC-SHA256 over the exact payload string sent, so the header matches only that
        // serialization.
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] bytes = mac.doFinal(payload.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            // On failure an empty signature header is sent rather than aborting the request.
            return "";
        }
    }

    /**
     * Parsed server answer; failures are represented as non-compliant with risk score 100.
     */
    private static class ServerResult {
        final boolean isCompliant;
        final int riskScore;
        final String reason;

        ServerResult(boolean isCompliant, int riskScore, String reason) {
            this.isCompliant = isCompliant;
            this.riskScore = riskScore;
            this.reason = reason;
        }
    }

    /** POSTs raw context data to backend for scoring. */
    private static ServerResult performServerVerification(Context ctx, double lat, double lon, String timestamp,
                                                          String bssid, String ip, String timezone, Address addr,
                                                          boolean rooted, boolean mocked, boolean captured, boolean vpnDetected,
                                                          String playIntegrityToken, String nonce,
                                                          String externalId, String externalEmail) {
        // Builds the JSON body, signs it and POSTs it synchronously to serverURL.
        try {
            JSONObject body = new JSONObject();
            body.put("lat", lat);
            body.put("lon", lon);
            // Accuracy and altitude are always sent as zero.
            body.put("horizonAccuracy", 0.0);
            body.put("altitude", 0.0);
            body.put("locationTimestamp", timestamp);
            body.put("city", (addr != null) ? addr.getLocality() : "N/A");
            body.put("state", (addr != null) ? addr.getAdminArea() : "N/A");
            body.put("country", (addr != null) ? addr.getCountryName() : "N/A");
            body.put("bssid", bssid);
            body.put("ip", ip);
            body.put("deviceTimeZone", timezone);
            body.put("osVersion", Build.VERSION.RELEASE);
            body.put("sdkVersion", SDK_VERSION);
            body.put("bundleId", ctx.getPackageName());

            // The session token wins when present; otherwise the API key is sent, empty if none is
            // set.
            if (sessionToken != null && !sessionToken.trim().isEmpty()) {
                body.put("sessionToken", sessionToken);
            } else {
                body.put("apiKey", (apiKey != null) ? apiKey : "");
            }

            body.put("isMockLocation", mocked);
            body.put("isJailBroken", rooted);
            body.put("isScreenCaptured", captured);
            body.put("isVPNActive", vpnDetected);
            body.put("clientId", (clientId != null) ? clientId : "");
            body.put("externalId", (externalId != null) ? externalId : "");
            body.put("externalEmail", (externalEmail != null) ? externalEmail : "");

            String payloadStr = body.toString();
            // The HMAC key follows the same mode: the API key if set, otherwise the session token,
            // otherwise empty.
            String hmacKey = (apiKey != null) ? apiKey : (sessionToken != null ? sessionToken : "");
            String signature = signPayload(payloadStr, hmacKey);

            okhttp3.MediaType JSON = okhttp3.MediaType.parse("application/json; charset=utf-8");
            okhttp3.RequestBody requestBody = okhttp3.RequestBody.create(payloadStr, JSON);
            // The signature travels in the X-Peabody-Signature header over the unmodified body.
            okhttp3.Request request = new okhttp3.Request.Builder()
                    .url(serverURL)
                    .addHeader("X-Peabody-Signature", signature)
                    .post(requestBody)
                    .build();

            try (okhttp3.Response response = httpClient.newCall(request).execute()) {
                String responseString = (response.body() != null) ? response.body().string() : "";
                if (response.isSuccessful()) {
                    JSONObject json = new JSONObject(responseString);
                    // Accepts both snake_case and camelCase keys: "compliant" first, then
                    // "isCompliant", defaulting to false.
                    boolean compliant = json.optBoolean("compliant", json.optBoolean("isCompliant", false));
                    // Reads "risk_score", then "riskScore", defaulting to 100.
                    int riskScore = json.optInt("risk_score", json.optInt("riskScore", 100));
                    String reason = json.optString("reason", "OK");
                    return new ServerResult(compliant, riskScore, reason);
                }
                // Any non-2xx status becomes a non-compliant result carrying the code, such as
                // "Server error: 500".
                return new ServerResult(false, 100, "Server error: " + response.code());
            }
        } catch (Exception e) {
            // Connection failures, timeouts and unparseable JSON all end here alike.
            return new ServerResult(false, 100, "Network Error");
        }
    }

    /**
     * Public IP lookup is not performed; always returns null so the caller reports "unknown".
     */
    private static String fetchPublicIPAddress() {
        return null;
    }

    /**
     * Only (0, 0) is rejected; (0, 5) or (5, 0) still count as valid.
     */
    private static boolean isValidCoordinate(double lat, double lon) {
        return lat != 0.0 || lon != 0.0;
    }
}
