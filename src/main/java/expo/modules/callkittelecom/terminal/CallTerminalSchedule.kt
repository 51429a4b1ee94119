package expo.modules.callkittelecom.terminal

import java.time.Instant

/** Pure retry arithmetic for the terminal-read poll. */
object CallTerminalSchedule {
  /** How long a reported call may ring natively. */
  const val NATIVE_RING_LIFETIME_MS: Long = 45_000
  /** Steady poll interval while every read succeeds. */
  const val NORMAL_INTERVAL_MS: Long = 750
  /** Floor after repeated transport failures, so an unreachable API is not hammered. */
  const val BACKOFF_INTERVAL_MS: Long = 5_000
  /** Consecutive transport failures that engage the backoff floor. */
  const val TRANSPORT_FAILURE_BACKOFF_THRESHOLD: Int = 3
  /** Per-read abort, bounded well inside the ring lifetime. */
  const val REQUEST_TIMEOUT_MS: Long = 3_000
  /**
   * A `Retry-After` value is clamped into 1 s to 45 s, so `Retry-After: 0` still waits 1000 ms.
   */
  const val MIN_THROTTLE_DELAY_MS: Long = 1_000
  const val MAX_THROTTLE_DELAY_MS: Long = NATIVE_RING_LIFETIME_MS

  fun plan(
    elapsedSinceReportMs: Long,
    consecutiveTransportFailures: Int,
    retryAfterMs: Long?,
    serverRemainingMs: Long?,
  ): TerminalSchedulePlan {
    val nativeRemaining = NATIVE_RING_LIFETIME_MS - elapsedSinceReportMs
    // Detach as soon as either the native ring lifetime or the server-granted lifetime is used up.
    if (nativeRemaining <= 0) return TerminalSchedulePlan.DETACH
    if (serverRemainingMs != null && serverRemainingMs <= 0) return TerminalSchedulePlan.DETACH

    val baseInterval = when {
      consecutiveTransportFailures >= TRANSPORT_FAILURE_BACKOFF_THRESHOLD -> BACKOFF_INTERVAL_MS
      else -> NORMAL_INTERVAL_MS
    }
    val throttledDelay = retryAfterMs
      ?.coerceIn(MIN_THROTTLE_DELAY_MS, MAX_THROTTLE_DELAY_MS)
      ?: 0L
    // For example, with 3 failures and `Retry-After: 2` the interval is max(5000, 2000) = 5000.
    val intervalMs = maxOf(baseInterval, throttledDelay)
    val budgetMs = if (serverRemainingMs == null) {
      nativeRemaining
    } else {
      minOf(nativeRemaining, serverRemainingMs)
    }
    // Detach when the next poll could not land inside the budget. At 40_000 ms elapsed with a
    // 5_000 ms backoff, 5000 >= 5000 gives DETACH.
    if (intervalMs >= budgetMs) return TerminalSchedulePlan.DETACH
    return TerminalSchedulePlan(intervalMs, false)
  }

  /**
   * The server-granted lifetime left: the span from `observedAt` to `expiresAt`, minus the
   * monotonic time elapsed since the observation.
   */
  fun serverRemainingMs(
    observedAt: Instant,
    expiresAt: Instant,
    monotonicElapsedSinceObservationMs: Long,
  ): Long {
    val observedAtMs = observedAt.toEpochMilli()
    val expiresAtMs = expiresAt.toEpochMilli()
    // Only the two server timestamps and a monotonic delta are used, never the device wall clock.
    // For example, a 30 s span with 4000 ms elapsed leaves 26_000.
    return expiresAtMs - observedAtMs - monotonicElapsedSinceObservationMs
  }

  /** Parses a `Retry-After` header given as delta-seconds into milliseconds. */
  fun parseRetryAfterMs(header: String?): Long? {
    val trimmed = header?.trim() ?: return null
    // An HTTP-date `Retry-After` does not parse as a number and yields null.
    val seconds = trimmed.toLongOrNull() ?: return null
    if (seconds < 0) return null
    return seconds * 1_000
  }
}
