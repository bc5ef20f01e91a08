package com.cocos.game.sdk

/**
 * Bridge between the Cocos game and the Peabody compliance SDK.
 */
object PeabodyBridge {

    /**
     * Initiates the verification of the user's location compliance.
     * The result is reported through [callback].
     */
    @JvmStatic
    fun verifyLocation(
        externalId: String,
        externalEmail: String,
        callback: PeabodyCallback
    ) {
        GeoFence.verifyLocation(
            externalId,
            externalEmail
        ) { result ->
            if (result.isSuccess) {
                val verdict = result.getOrNull()
                if (verdict != null) {
                    callback.onSuccess(verdict.isCompliant, verdict.score, verdict.reason)
                    // Returns from this lambda only, so a delivered verdict never also reaches an
                    // error call.
                    return@verifyLocation
                }
                // A success without a verdict counts as an error, so callback gets exactly one
                // call.
                callback.onError("Peabody verdict is null")
                return@verifyLocation
            }
            // Fixed text when the failure has no error or message.
            callback.onError(result.getErrorOrNull()?.message ?: "Unknown SDK error")
        }
    }
}
