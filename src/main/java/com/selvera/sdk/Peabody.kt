package com.selvera.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.hardware.display.DisplayManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.view.Display
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The core singleton of the SDK.
 *
 * Use this class to configure the SDK, perform one-time location
 * verifications, or start/stop continuous background monitoring.
 */
object Peabody {

    private const val SDK_VERSION = "1.1.0"
    private const val TAG = "PeabodySDK"
    private const val NETWORK_TIMEOUT_MS = 30000
    private const val LOCATION_TIMEOUT_MS = 15000L

    private var isDebugLoggingEnabled: Boolean = false

    /**
     * Enables debug logging for the SDK. Should only be called during development.
     * Logs are written to Android's Logcat with the tag "PeabodySDK".
     */
    fun enableDebugLogging() {
        isDebugLoggingEnabled = true
    }

    private fun debugLog(message: String) {
        if (isDebugLoggingEnabled) {
            Log.d(TAG, message)
        }
    }

    private fun debugLogError(message: String, throwable: Throwable? = null) {
        if (isDebugLoggingEnabled) {
            if (throwable != null) {
                Log.e(TAG, message, throwable)
            } else {
                Log.e(TAG, message)
            }
        }
    }

    // MARK: - Configuration State
    private var context: Context? = null
    private var apiKey: String? = null
    private var serverURL: URL? = null
    private var clientId: String? = null
    private var handshakeProxyURL: URL? = null
    private var externalId: String? = null
    private var externalEmail: String? = null

    // Session token caching
    private var sessionToken: String? = null
    private var tokenExpiration: Date? = null
    private var cloudProjectNumber: Long? = null
    /**
     * A shared pool of four threads. Nested steps of concurrent verifications queue on it.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(4)
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * A lazy-initialized `OkHttpClient` for making all network requests.
     * Configured with 30-second connect and read timeouts.
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(NETWORK_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(NETWORK_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
            .build()
    }

    // MARK: - Monitoring State
    private var isMonitoring = false
    private var lastHeartbeatTime: Long = 0
    /** Default monitoring interval: 15 minutes. */
    private var monitoringInterval: Long = 900000L
    private var monitoringCallback: ((Result<PeabodyVerdict>) -> Unit)? = null

    // Uses a Handler to re-check the interval every minute,
    // but only triggers verification if the dynamic interval has elapsed.
    private val monitoringHandler = Handler(Looper.getMainLooper())
    /**
     * The poll runs every 60 s, so a check fires up to a minute after the interval elapses. With a
     * 15-minute interval it fires between 15 and 16 minutes after the last one.
     */
    private val heartbeatRunnable = object : Runnable {
        override fun run() {
            // Once monitoring stops, the runnable returns without reposting, which ends the loop.
            if (!isMonitoring) return

            val now = System.currentTimeMillis()
            val timeSinceLast = now - lastHeartbeatTime

            if (timeSinceLast >= monitoringInterval) {
                verifyLocation(externalId, externalEmail) { result ->
                    monitoringCallback?.invoke(result)
                }
                // Records when the check started, not when it finished, so a slow verification
                // does not delay the next one.
                lastHeartbeatTime = now
            }

            // Check the timer again in 60 seconds
            monitoringHandler.postDelayed(this, 60000)
        }
    }

    /**
     * Starts continuous background monitoring for device compliance.
     *
     * @param context The application context, required for location and system services.
     * @param interval The minimum time in milliseconds between verification checks. Defaults to 15 minutes.
     * @param externalId An optional ID to associate with this monitoring session.
     * @param externalEmail An optional email to associate with this monitoring session.
     * @param callback A lambda to be executed with the verification result each time a check is performed.
     */
    fun startMonitoring(
        context: Context,
        interval: Long = 15 * 60 * 1000L, // Default: 15 mins
        externalId: String? = null,
        externalEmail: String? = null,
        callback: (Result<PeabodyVerdict>) -> Unit
    ) {
        this.context = context.applicationContext
        this.monitoringInterval = interval
        this.monitoringCallback = callback

        // Store parameters for use in heartbeat checks
        this.externalId = externalId
        this.externalEmail = externalEmail

        this.isMonitoring = true
        // Set to now so the first heartbeat does not repeat the immediate check below.
        this.lastHeartbeatTime = System.currentTimeMillis()

        // Trigger immediate check
        verifyLocation(externalId, externalEmail, callback)

        // Start the loop (checks every 60 seconds, act if 'interval' has passed)
        monitoringHandler.postDelayed(heartbeatRunnable, 60000)
    }

    /**
     * Stops the continuous background monitoring.
     */
    fun stopMonitoring() {
        isMonitoring = false
        // Verifications already in flight still finish. Their heartbeat callback then finds
        // monitoringCallback null and reports nothing.
        monitoringHandler.removeCallbacks(heartbeatRunnable)
        monitoringCallback = null
    }

    // MARK: - Configuration Methods

    /**
     * Configures the SDK with a standard API key and direct server URL.
     *
     * @param context The application context.
     * @param apiKey Your integration's API key.
     * @param cloudProjectNumber Optional. The Google Cloud project number for Play Integrity API.
     * @param serverURL Optional. A custom verification server endpoint.
     */
    fun configureWithApiKey(
        context: Context,
        apiKey: String,
        cloudProjectNumber: Long? = null,
        serverURL: String? = null
    ) {
        this.context = context.applicationContext
        this.apiKey = apiKey
        this.cloudProjectNumber = cloudProjectNumber
        this.serverURL = URL(serverURL ?: "https://api.vendor.example/verify.php")
        // A null proxy URL turns the handshake off, and dropping any cached token makes
        // verification send the API key directly.
        this.handshakeProxyURL = null
        this.clientId = null
        this.sessionToken = null
        this.tokenExpiration = null
    }

    /**
     * Configures the SDK with a Client ID for use with a handshake proxy.
     *
     * @param context The application context.
     * @param clientId Your Client ID.
     * @param cloudProjectNumber The Google Cloud project number for Play Integrity API.
     * @param serverURL Optional. Handshake proxy URL used when [handshakeUrl] is not given.
     * @param handshakeUrl Optional. The URL of the handshake proxy.
     * @param verifyUrl Optional. The verification server endpoint.
     */
    fun configureWithClientId(
        context: Context,
        clientId: String,
        cloudProjectNumber: Long? = null,
        serverURL: String? = null,
        handshakeUrl: String? = null,
        verifyUrl: String? = null
    ) {
        this.context = context.applicationContext
        this.clientId = clientId
        this.cloudProjectNumber = cloudProjectNumber // Use passed-in value
        // Precedence: handshakeUrl, then serverURL, then the default.
        this.handshakeProxyURL = URL(handshakeUrl ?: serverURL ?: "https://api.vendor.example/handshake.php")
        this.serverURL = URL(verifyUrl ?: "https://api.vendor.example/verify.php") // Default path

        // With apiKey null, the session token becomes the credential and signing key. Clearing the
        // cached token prevents reusing one issued for a previous client.
        this.apiKey = null // Ensure API key is cleared
        this.sessionToken = null
        this.tokenExpiration = null
    }

    // MARK: - Handshake Logic

    /**
     * Fetches a session token from the handshake proxy.
     *
     * Caches the token and returns the cached value if it has at least 5 minutes remaining.
     * Returns null on network or server errors.
     */
    @Synchronized
    private fun fetchSessionTokenSync(externalId: String?, externalEmail: String?): String? {
        // Returns null in API-key mode, where no proxy is configured.
        val proxyUrl = handshakeProxyURL ?: return null

        // Check cache
        if (sessionToken != null && tokenExpiration != null) {
            // A cached token is reused only while more than 5 minutes remain. For example,
            // expiresIn 3600 means the token is reused for about 55 minutes, then refetched.
            val timeLeft = tokenExpiration!!.time - System.currentTimeMillis()
            if (timeLeft > 5 * 60 * 1000) { // 5 minute buffer
                debugLog("Reusing cached session token (expires $tokenExpiration)")
                return sessionToken
            }
        }

        // --- BLOCKING Network Call ---
        try {
            val body = JSONObject().apply {
                put("clientId", clientId ?: "")
                if (!externalId.isNullOrBlank()) put("externalId", externalId)
                if (!externalEmail.isNullOrBlank()) put("externalEmail", externalEmail)
            }

            debugLog("Fetching session token from handshake proxy: $proxyUrl")

            val request = Request.Builder()
                .url(proxyUrl)
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()

            httpClient.newCall(request).execute().use { response ->
                val responseText = response.body?.string() ?: ""
                debugLog("Handshake proxy response received: HTTP ${response.code}")

                if (!response.isSuccessful) {
                    debugLogError("Handshake proxy returned HTTP ${response.code}: $responseText")
                    // Any non-2xx response counts as no token. The cached token is not cleared.
                    return null
                }

                val json = JSONObject(responseText)
                // optString yields "" for a missing key. takeIf turns that into null, so the cache
                // is left untouched and the caller treats it as a failure.
                val token = json.optString("sessionToken").takeIf { it.isNotBlank() }
                // expiresIn is in seconds and defaults to 86400 (24 h). It is converted to
                // milliseconds below.
                val expires = json.optLong("expiresIn", 24 * 3600)

                if (token != null) {
                    this.sessionToken = token
                    this.tokenExpiration = Date(System.currentTimeMillis() + expires * 1000)
                }

                return token // Returns token or null if server didn't send one
            }
        } catch (e: Exception) {
            debugLogError("Handshake proxy error", e)
            return null
        }
        // --- End Network Call ---
    }

    // MARK: - Verification Logic

    /**
     * Performs a one-time verification of the device's location and compliance status.
     *
     * @param externalId An optional ID to send with the verification.
     * @param externalEmail An optional email to send with the verification.
     * @param completion A lambda to be executed with the result.
     */
    fun verifyLocation(
        externalId: String? = null,
        externalEmail: String? = null,
        completion: (Result<PeabodyVerdict>) -> Unit
    ) {
        val ctx = context ?: run {
            // Unlike every other outcome, this failure is delivered synchronously on the caller's
            // thread, not posted to the main thread.
            completion(Result.failure(Exception("SDK not configured.")))
            return
        }

        // Stored in the shared fields for the monitoring heartbeat. The handshake, the request body
        // and the verdict below use this call's parameters, so an overlapping call cannot replace
        // them.
        this.externalId = externalId
        this.externalEmail = externalEmail

        // Root, screen and VPN checks run off the caller's thread. Each later step is
        // re-dispatched to the executor because Play services task listeners run on the main
        // thread, and the blocking IP lookup, geocoding and HTTP calls must not.
        executor.execute {
            val rootCheck = checkRootStatus()
            val screenCaptureCheck = checkScreenCaptureStatus(ctx)
            val isVPN = checkVPNActive(ctx)

            // Get location first, then generate nonce, then get integrity token
            getCurrentLocation(ctx) { location ->
                executor.execute {
                    // A missing fix becomes 0.0/0.0. That is hashed and sent as is, and lat 0.0
                    // also skips reverse geocoding below.
                    val lat = location?.latitude ?: 0.0
                    val lon = location?.longitude ?: 0.0
                    val bssid = getWifiBssid(ctx).lowercase()
                    val ip = fetchPublicIPAddress() ?: "unknown"
                    // A new formatter per call, because SimpleDateFormat is not thread-safe and up
                    // to four pool threads can run verifications at once. UTC keeps the hashed
                    // timestamp free of the device time zone.
                    val isoFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
                        timeZone = TimeZone.getTimeZone("UTC")
                    }
                    // Uses the fix time of the location when there is one, otherwise the current
                    // time.
                    val timestampStr = isoFormatter.format(location?.let { Date(it.time) } ?: Date())

                    // Nonce binding: hash of lat | lon | bssid | timestamp | bundleId
                    val latStr = String.format(Locale.US, "%.6f", lat)
                    val lonStr = String.format(Locale.US, "%.6f", lon)
                    val bundleId = ctx.packageName ?: ""
                    // The server must rebuild this exact string to check the nonce, so field
                    // order, the "|" separator and each field's format are part of the contract.
                    // For example, lat 40.7128 and lon -74.006 give
                    // "40.712800|-74.006000|<bssid>|<yyyy-MM-dd HH:mm:ss>|<package name>".
                    val bindingString = "$latStr|$lonStr|$bssid|$timestampStr|$bundleId"
                    val nonce = generateHexNonce(bindingString)

                    preparePlayIntegrityToken(ctx, nonce) { integrityToken ->
                        executor.execute {
                            val tz = TimeZone.getDefault().id
                            // Geocoder.getFromLocation blocks, which is why this runs on the
                            // executor.
                            val address = if (lat == 0.0) null else reverseGeocode(ctx, lat, lon)

                            // Mock location detection, depending on API level
                            val isMocked = location?.let {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) it.isMock
                                else @Suppress("DEPRECATION") it.isFromMockProvider
                            } ?: false

                            // --- Handshake Logic ---
                            if (handshakeProxyURL != null &&
                                fetchSessionTokenSync(externalId, externalEmail) == null
                            ) {
                                mainHandler.post {
                                    completion(Result.failure(Exception("Failed to obtain session token from handshake proxy.")))
                                }
                                return@execute
                            }

                            // Perform server verification
                            val serverResult = performServerVerification(
                                ctx,
                                location,
                                timestampStr,
                                bssid,
                                ip,
                                tz,
                                address,
                                rootCheck,
                                isMocked,
                                screenCaptureCheck,
                                isVPN,
                                integrityToken,
                                nonce,
                                externalId,
                                externalEmail
                            )

                            val verdict = PeabodyVerdict(
                                isCompliant = serverResult.isCompliant,
                                score = serverResult.riskScore,
                                reason = serverResult.reason ?: "Verified",
                                timestamp = Date(),
                                latitude = lat,
                                longitude = lon,
                                bssid = bssid,
                                streetAddress = address?.getAddressLine(0) ?: "",
                                city = address?.locality ?: "",
                                state = address?.adminArea ?: "",
                                country = address?.countryName ?: "",
                                ipAddress = ip,
                                locationTimeZone = tz,
                                deviceTimeZone = tz,
                                isScreenCaptured = screenCaptureCheck,
                                externalId = externalId,
                                externalEmail = externalEmail
                            )
                            mainHandler.post {
                                completion(Result.success(verdict))
                            }
                        }
                    }
                }
            }
        }
    }

    private fun generateHexNonce(data: String): String {
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            val hash = digest.digest(data.toByteArray())
            // Return hex-encoded hash
            hash.joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            // This fallback is random and not derived from the data, so it cannot be recomputed
            // from the binding string.
            UUID.randomUUID().toString().replace("-", "") // fallback
        }
    }

    private fun getWifiBssid(context: Context): String {
        return try {
            val wm =
                context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val info = wm.connectionInfo

            // Get BSSID from standard API
            val bssid = info?.bssid ?: ""
            val ssid = info?.ssid?.replace("\"", "") ?: ""

            // Check for masked MAC (Specifically 1e:9e:cc and standard placeholder)
            val isMasked =
                bssid.lowercase().startsWith("1e:9e:cc") || bssid == "02:00:00:00:00:00"

            if (isMasked) {
                // 1. Try getScanResults
                val scanResults = try {
                    wm.scanResults
                } catch (_: Exception) {
                    null
                }
                if (scanResults != null) {
                    // Prefer a BSSID with the 26:b0 prefix; otherwise take the first
                    // BSSID on the same SSID that is not masked.
                    val realBssid = scanResults.find { 
                        it.BSSID.lowercase().startsWith("26:b0") 
                    }?.BSSID ?: scanResults.find { 
                        it.SSID == ssid && 
                        !it.BSSID.lowercase().startsWith("1e:9e:cc") && 
                        it.BSSID != "02:00:00:00:00:00" 
                    }?.BSSID

                    if (realBssid != null) return realBssid
                }

                // 2. ARP Table Fallback (Safety Net)
                val arpBssid = getBssidFromArp(context)
                // An ARP result is accepted only if it looks like a MAC and does not start with
                // "00:00".
                if (arpBssid != null && arpBssid.contains(":") && !arpBssid.startsWith("00:00")) {
                    return arpBssid
                }
            }
            // Returns "unknown" when empty and "error" on exception. The caller lowercases
            // whatever is returned.
            bssid.ifEmpty { "unknown" }
        } catch (e: Exception) {
            "error"
        }
    }

    private fun getBssidFromArp(context: Context): String? {
        return try {
            val wm =
                context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val gateway = wm.dhcpInfo.gateway
            val gatewayIp =
                "${gateway and 0xff}.${gateway shr 8 and 0xff}.${gateway shr 16 and 0xff}.${gateway shr 24 and 0xff}"
            val arpFile = File("/proc/net/arp")
            if (!arpFile.exists()) return null

            BufferedReader(InputStreamReader(FileInputStream(arpFile))).useLines { lines ->
                lines.drop(1).forEach { line ->
                    if (line.contains(gatewayIp)) {
                        // /proc/net/arp columns are IP, HW type, Flags, HW address, so index 3 is
                        // the MAC. The header row is dropped above.
                        val parts = line.split(Regex("\\s+")).filter { it.isNotBlank() }
                        if (parts.size >= 4) {
                            val mac = parts[3]
                            if (mac.contains(":") && mac != "00:00:00:00:00:00") return mac
                        }
                    }
                }
            }
            null
        } catch (_: Exception) {
            null
        }
    }

    private fun checkVPNActive(context: Context): Boolean {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = cm.activeNetwork
            val caps = cm.getNetworkCapabilities(activeNetwork)
            // Only the active network is inspected, and any failure reports no VPN.
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        } catch (_: Exception) {
            false
        }
    }

    private fun preparePlayIntegrityToken(
        context: Context,
        nonce: String,
        callback: (String) -> Unit
    ) {
        val projectNumber = cloudProjectNumber
        if (projectNumber != null) {
            val integrityManager = IntegrityManagerFactory.create(context)
            val request = IntegrityTokenRequest.builder()
                .setCloudProjectNumber(projectNumber)
                .setNonce(nonce)
                .build()

            // The callback receives the token, "error" on failure, or "no-project" without a
            // project number. Any of these is sent as integrityToken.
            integrityManager.requestIntegrityToken(request)
                .addOnSuccessListener { response ->
                    callback(response.token())
                }
                .addOnFailureListener {
                    callback("error")
                }
        } else {
            callback("no-project")
        }
    }

    private fun checkScreenCaptureStatus(context: Context): Boolean {
        return try {
            val dm = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
            // Simple check: any non-default display that is not off
            dm.displays.any { it.state != Display.STATE_OFF && it.displayId != Display.DEFAULT_DISPLAY }
        } catch (_: Exception) {
            false
        }
    }

    @SuppressLint("MissingPermission")
    private fun getCurrentLocation(context: Context, callback: (Location?) -> Unit) {
        val fused = LocationServices.getFusedLocationProviderClient(context)
        val cancellationTokenSource = CancellationTokenSource()
        // Cancels the location request after 15 s to bound the wait.
        mainHandler.postDelayed({ cancellationTokenSource.cancel() }, LOCATION_TIMEOUT_MS)

        try {
            fused.getCurrentLocation(
                Priority.PRIORITY_HIGH_ACCURACY,
                cancellationTokenSource.token
            ).addOnSuccessListener { loc ->
                if (loc != null) callback(loc)
                else {
                    // Fallback to last location
                    fused.lastLocation.addOnSuccessListener { last ->
                        callback(last)
                    }.addOnFailureListener { callback(null) }
                }
            }.addOnFailureListener {
                fused.lastLocation.addOnSuccessListener { last ->
                    callback(last)
                }.addOnFailureListener { callback(null) }
            }.addOnCanceledListener {
                // Cancelled by the timeout: the same fallback as a failure
                fused.lastLocation.addOnSuccessListener { last ->
                    callback(last)
                }.addOnFailureListener { callback(null) }
            }
        } catch (_: SecurityException) {
            // Without location permission, the callback gets null and verification continues with
            // 0.0/0.0.
            callback(null)
        }
    }

    private fun fetchPublicIPAddress(): String? {
        return try {
            val url = URL("https://api.ipify.org")
            // This is a blocking read, so it runs only on executor threads.
            url.readText()
        } catch (_: Exception) {
            null
        }
    }

    private fun reverseGeocode(context: Context, lat: Double, lon: Double): Address? {
        return try {
            val geocoder = Geocoder(context, Locale.getDefault())
            val results = geocoder.getFromLocation(lat, lon, 1)
            results?.getOrNull(0)
        } catch (e: Exception) {
            null
        }
    }

    private fun checkRootStatus(): Boolean {
        val paths = arrayOf(
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/su/bin/su"
        )
        // True if any one of these paths exists.
        return paths.any { File(it).exists() }
    }

    private data class ServerResult(
        val isCompliant: Boolean,
        val riskScore: Int,
        val reason: String?
    )

    /**
     * On any exception this returns an empty string, which is still sent as the signature header.
     */
    private fun signPayload(jsonString: String, keyString: String): String {
        return try {
            val mac = Mac.getInstance("HmacSHA256")
            val secretKey = SecretKeySpec(keyString.toByteArray(), "HmacSHA256")
            mac.init(secretKey)
            val bytes = mac.doFinal(jsonString.toByteArray())
            // NO_WRAP keeps the Base64 signature on one line so it is valid as a header value.
            Base64.encodeToString(bytes, Base64.NO_WRAP)
        } catch (e: Exception) {
            "" // Signing failed
        }
    }

    /**
     * This function performs the actual network call to the server.
     */
    private fun performServerVerification(
        context: Context,
        location: Location?,
        locationTimestamp: String,
        bssid: String,
        ip: String,
        deviceTZ: String,
        address: Address?,
        isRooted: Boolean,
        isMocked: Boolean,
        isScreenCaptured: Boolean,
        isVPNActive: Boolean,
        integrityToken: String,
        nonce: String,
        externalId: String?,
        externalEmail: String?
    ): ServerResult {
        try {
            val json = JSONObject().apply {
                put("lat", location?.latitude ?: 0.0)
                put("lon", location?.longitude ?: 0.0)
                put(
                    "horizonAccuracy",
                    location?.accuracy?.toDouble() ?: 0.0
                )
                put("altitude", location?.altitude ?: 0.0)
                put("locationTimestamp", locationTimestamp)
                put("city", address?.locality ?: "N/A")
                put("state", address?.adminArea ?: "N/A")
                put("country", address?.countryName ?: "N/A")
                put("bssid", bssid)
                put("ip", ip)
                put("deviceTimeZone", deviceTZ)
                put("osVersion", Build.VERSION.RELEASE)
                put("sdkVersion", SDK_VERSION)
                put("bundleId", context.packageName)

                // Handshake Logic
                if (!sessionToken.isNullOrBlank()) {
                    put("sessionToken", sessionToken)
                } else {
                    put("apiKey", apiKey ?: "")
                }
                put("integrityToken", integrityToken)
                put("nonce", nonce)

                put("isMockLocation", isMocked)
                put("isJailBroken", isRooted)
                put("isScreenCaptured", isScreenCaptured)
                put("isVPNActive", isVPNActive)

                put("clientId", clientId ?: "")
                put("externalId", externalId ?: "")
                put("externalEmail", externalEmail ?: "")
            }

            val jsonString = json.toString()
            // Sign the payload with the apiKey or the sessionToken as the shared secret
            val signingKey = apiKey ?: sessionToken ?: ""
            val signature = signPayload(jsonString, signingKey)

            val request = Request.Builder()
                .url(serverURL!!)
                .addHeader("X-Peabody-Signature", signature)
                .post(jsonString.toRequestBody("application/json".toMediaType()))
                .build()

            httpClient.newCall(request).execute().use { resp ->
                val bodyStr = resp.body?.string() ?: ""

                // A non-2xx reply maps to non-compliant with risk 100. This function never throws
                // to its caller.
                if (!resp.isSuccessful) {
                    return ServerResult(false, 100, "Server error: ${resp.code}")
                }

                val respJson = JSONObject(bodyStr)
                return ServerResult(
                    isCompliant = respJson.optBoolean(
                        "compliant",
                        respJson.optBoolean("isCompliant", false)
                    ),
                    riskScore = respJson.optInt(
                        "risk_score",
                        respJson.optInt("riskScore", 100)
                    ),
                    reason = respJson.optString("reason", "OK")
                )
            }
        } catch (e: Exception) {
            // This also catches malformed response JSON, so a parse failure is reported as a
            // network error.
            return ServerResult(
                isCompliant = false,
                riskScore = 100,
                reason = "Network Error"
            )
        }
    }
}
