package expo.modules.callkittelecom.terminal

import java.time.Instant

/**
 * The capability is a bearer secret, so toString is overridden to hide it; data-class equality,
 * hashCode and copy still include it.
 */
data class TerminalReadBinding(
    val capability: String,
    val expiresAt: Instant,
    val eventId: String,
    val roomId: String,
    val recipientUserId: String,
    val issuance: TerminalIssuance?,
) {
    /**
     * Materialises the Authorization header value from the capability.
     */
    val authorizationHeader: String
        get() = "${CallTerminalProtocol.AUTHORIZATION_SCHEME} $capability"

    /**
     * Redacted form: eventId, roomId, recipientUserId, issuanceKind and expiresAt.
     * The capability itself NEVER appears in toString.
     */
    override fun toString(): String =
        "TerminalReadBinding(eventId=$eventId, roomId=$roomId, " +
            "recipientUserId=$recipientUserId, issuanceKind=${issuance?.kind}, " +
            "expiresAt=$expiresAt, capability=<redacted>)"
}
