package com.selvera.sdk

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.cocos.game.AppTestBase
import gameserver.GameServer
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Kotlin, because Java cannot read the kotlin.Result that Peabody answers with. */
class PeabodyTest : AppTestBase() {

    @Test
    fun apiKeyModeVerificationReachesTheServersVerdict() {
        GameServer.start(GameServer.DEFAULT_PORT)
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.85; longitude = 2.35 }
        val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        Peabody.configureWithApiKey(activity, "api-key", serverURL = "http://127.0.0.1:${GameServer.DEFAULT_PORT}/mm/geo_verify.php")

        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        // The public-IP lookup (https://api.ipify.org) goes to a closed loopback proxy: it fails at once, never leaving the machine.
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", closedPort.toString())
        var answer: Result<PeabodyVerdict>? = null
        try {
            Peabody.verifyLocation("user-7", "user7@example.com") { answer = it }
            val end = System.currentTimeMillis() + 15_000
            while (answer == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        } finally {
            System.clearProperty("https.proxyHost")
            System.clearProperty("https.proxyPort")
        }
        val verdict = answer!!.getOrThrow()
        assertEquals(listOf(true, 0, "OK"), listOf(verdict.isCompliant, verdict.score, verdict.reason))
        assertEquals(listOf(48.85, "unknown", "user-7"), listOf(verdict.latitude, verdict.ipAddress, verdict.externalId))
    }
}
