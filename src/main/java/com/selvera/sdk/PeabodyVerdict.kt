package com.selvera.sdk

import java.util.Date

/**
 * Represents the verification result.
 */
data class PeabodyVerdict(
    /**
     * Whether the location is compliant.
     */
    val isCompliant: Boolean,

    /**
     * Confidence score.
     */
    val score: Int,

    /**
     * Short reason identifier.
     */
    val reason: String,

    /**
     * Timestamp of verification.
     */
    val timestamp: Date,

    /**
     * Latitude coordinate.
     */
    val latitude: Double,

    /**
     * Longitude coordinate.
     */
    val longitude: Double,

    /**
     * WiFi BSSID (MAC address of access point).
     */
    val bssid: String,

    /**
     * Street address.
     */
    val streetAddress: String = "",

    /**
     * City name.
     */
    val city: String = "",

    /**
     * State/province.
     */
    val state: String = "",

    /**
     * Country.
     */
    val country: String = "",

    /**
     * IP address.
     */
    val ipAddress: String = "",

    /**
     * Device time zone.
     */
    val deviceTimeZone: String = "",

    /**
     * Location time zone.
     */
    val locationTimeZone: String = "",

    /**
     * Whether the screen is being captured.
     */
    val isScreenCaptured: Boolean = false,

    /**
     * External ID.
     */
    val externalId: String? = null,

    /**
     * External Email.
     */
    val externalEmail: String? = null
)
