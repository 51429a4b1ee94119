/*
 * Pairs a terminal outcome with the Instant at which it was observed.
 */
package expo.modules.callkittelecom.terminal

import java.time.Instant

data class ValidatedResponse(val observedAt: Instant, val outcome: TerminalOutcome)
