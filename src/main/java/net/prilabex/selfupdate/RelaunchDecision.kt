package net.prilabex.selfupdate

/**
 * shouldConsume drops the in-app marker. markHandled stores the installed version as handled, so the
 * replay guard declines it from then on; a decision that consumes the marker marks the version
 * unless it says otherwise, and one that leaves the marker leaves the version open.
 */
internal data class RelaunchDecision(
  val shouldLaunch: Boolean,
  val shouldConsume: Boolean,
  val reason: String,
  val markHandled: Boolean = shouldConsume,
)
