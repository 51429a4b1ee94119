package expo.modules.callkittelecom.terminal

/**
 * Performs a bounded read of the terminal endpoint at [path] on [origin], aborting after
 * [timeoutMs].
 */
interface CallTerminalTransport {
  fun read(
    origin: String,
    path: String,
    authorization: String,
    timeoutMs: Long,
  ): TerminalTransportResult
}
