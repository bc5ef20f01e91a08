package com.selvera.sdk

import android.Manifest
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.cocos.game.AppTestBase
import gameserver.GameServer
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Geocodes every position to one street in Paris (Robolectric's own geocoder answers only the instance a test holds). */
@Implements(Geocoder::class)
class ParisGeocoder {
    @Implementation
    fun getFromLocation(lat: Double, lon: Double, max: Int): List<Address> =
        listOf(Address(Locale.US).apply { setAddressLine(0, "1 Rue de Rivoli"); locality = "Paris"; adminArea = "Ile-de-France" })
}

/** Kotlin, because Java cannot read the kotlin.Result that Peabody answers with. */
class PeabodyTest : AppTestBase() {

    /** Starts one verification per user at once, and returns the verdicts in the order they arrive. */
    private fun verify(vararg users: String): List<PeabodyVerdict> {
        GameServer.start(GameServer.DEFAULT_PORT)
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Peabody.configureWithApiKey(activity, "api-key", serverURL = "http://127.0.0.1:${GameServer.DEFAULT_PORT}/mm/geo_verify.php")

        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        // The public-IP lookup (https://api.ipify.org) goes to a closed loopback proxy: it fails at once, never leaving the machine.
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", closedPort.toString())
        val answers = mutableListOf<Result<PeabodyVerdict>>()
        try {
            users.forEach { Peabody.verifyLocation(it, "$it@example.com") { answer -> answers.add(answer) } }
            val end = System.currentTimeMillis() + 15_000
            while (answers.size < users.size && System.currentTimeMillis() < end) {
                // A second of looper time per turn, so that the location timeout (15 s on the looper's clock) can pass.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                Thread.sleep(20)
            }
        } finally {
            System.clearProperty("https.proxyHost")
            System.clearProperty("https.proxyPort")
        }
        return answers.map { it.getOrThrow() }
    }

    @Test
    @Config(shadows = [ParisGeocoder::class])
    fun apiKeyModeVerificationReachesTheServersVerdictForEachOverlappingCall() {
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.85; longitude = 2.35 }
        val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)

        val verdicts = verify("user-7", "user-8")
        val verdict = verdicts[0]
        assertEquals(listOf(true, 0, "OK"), listOf(verdict.isCompliant, verdict.score, verdict.reason))
        assertEquals(listOf(48.85, "unknown"), listOf(verdict.latitude, verdict.ipAddress))
        assertEquals(listOf("1 Rue de Rivoli", "Paris", "Ile-de-France"), listOf(verdict.streetAddress, verdict.city, verdict.state))
        assertEquals(setOf("user-7", "user-8"), verdicts.map { it.externalId }.toSet())
    }

    @Test
    fun withoutAFixTheTimedOutLocationRequestStillReachesAVerdict() {
        val verdict = verify("user-7").single()
        assertEquals(listOf(false, "No location", 0.0), listOf(verdict.isCompliant, verdict.reason, verdict.latitude))
    }
}
