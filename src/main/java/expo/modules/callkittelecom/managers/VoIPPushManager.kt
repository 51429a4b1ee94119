/*
 * Fetches the Firebase Cloud Messaging token asynchronously and caches it for readers of token.
 * Each change to the cached value is sent to JavaScript as an onVoIPPushTokenUpdated event,
 * including the change to null when FCM is not configured.
 */
package expo.modules.callkittelecom.managers

import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import expo.modules.callkittelecom.events.CallEventEmitter
import expo.modules.callkittelecom.utils.CallKitTelecomLog

/**
 * Best-effort retrieval of the FCM token.
 */
object VoIPPushManager {

    private const val TAG = "ExpoCallKitTelecom.VoIPPush"

    /**
     * Volatile, so a read on any thread sees the latest written token.
     */
    @Volatile
    private var currentToken: String? = null

    val token: String?
        get() = currentToken

    fun register() {
        try {
            // The token arrives later through the listeners, so token keeps its old value until
            // success, and a failure only logs.
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { newToken -> updateToken(newToken) }
                .addOnFailureListener { e ->
                    Log.e(TAG, "Failed to get FCM token: ${e.message}", e)
                }
        } catch (e: IllegalStateException) {
            Log.w(TAG, "FCM is not configured; skipping VoIP token registration", e)
            updateToken(null)
        }
    }

    fun updateToken(newToken: String?) {
        val oldToken = currentToken
        currentToken = newToken
        // Emits only on a real change, so a repeated token, or null when already null, sends
        // nothing.
        if (oldToken != newToken) {
            if (CallKitTelecomLog.enabled) {
                Log.d(TAG, "VoIP token updated - hasToken: ${newToken != null}")
            }
            CallEventEmitter.send(
                "onVoIPPushTokenUpdated",
                mapOf(
                    "token" to newToken,
                    "type" to "FCM"
                )
            )
        }
    }
}
