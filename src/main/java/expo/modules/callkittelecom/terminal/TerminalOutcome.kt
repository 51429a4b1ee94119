package expo.modules.callkittelecom.terminal

/** How a truthful-read result maps onto one attempt's terminal action. */
sealed class TerminalOutcome {
  /** Stop a single attempt with the given reason and scope. */
  data class Stop(
    val reason: TerminalStopReason,
    val scope: TerminalScope,
  ) : TerminalOutcome()

  /** Detach the owning binding. */
  object Detach : TerminalOutcome()

  /** Keep every attempt alive. */
  object NoAction : TerminalOutcome()
}
