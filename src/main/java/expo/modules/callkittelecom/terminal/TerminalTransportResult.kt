/*
 * A closed set of four transport outcomes, where only Body and Throttled carry data.
 */
package expo.modules.callkittelecom.terminal

sealed class TerminalTransportResult {
    /**
     * The decoded JSON is held as a map whose values may be null.
     */
    data class Body(val json: Map<String, Any?>) : TerminalTransportResult()
    object AuthorizationRetired : TerminalTransportResult()
    data class Throttled(val retryAfterMs: Long) : TerminalTransportResult()
    object TransportFailure : TerminalTransportResult()
}
