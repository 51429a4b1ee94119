/*
 * Tracks one call's liveness lease: confirm() renews it only while unexpired, and it expires 90 s
 * after the last confirmation or at the fixed window from start, whichever comes first.
 */
package expo.modules.callkittelecom.services

private const val CALL_IDLE_WINDOW_MS = 28_800_000L
private const val CALL_CONFIRMATION_MS = 90_000L

class CallConfirmationLease(private val startedAt: Long) {
  private var confirmedAt = startedAt

  fun deadline(): Long = minOf(startedAt + CALL_IDLE_WINDOW_MS, confirmedAt + CALL_CONFIRMATION_MS)

  fun expired(now: Long): Boolean {
    return now < confirmedAt || now - confirmedAt >= CALL_CONFIRMATION_MS || now - startedAt >= CALL_IDLE_WINDOW_MS
  }

  fun confirm(now: Long): Boolean {
    if (expired(now)) return false
    confirmedAt = now
    return true
  }
}
