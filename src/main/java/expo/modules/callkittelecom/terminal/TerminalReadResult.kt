/*
 * Three outcomes a terminal read can report: success, transport failure, or throttling.
 */
package expo.modules.callkittelecom.terminal

enum class TerminalReadResult {
    OK,
    TRANSPORT_FAILURE,
    THROTTLED,
}
