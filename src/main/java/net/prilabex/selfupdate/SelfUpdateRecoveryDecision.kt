package net.prilabex.selfupdate

/**
 * The outcome of [recoverSelfUpdateState]: the phase and error to keep, and the repairs to run.
 * updateVerified means the installed version settles the update, so the stored target is forgotten;
 * abandonOwnedSession abandons the platform session; clearTransient drops the stored session keys.
 */
internal data class SelfUpdateRecoveryDecision(
  val phase: String,
  val error: String? = null,
  val updateVerified: Boolean = false,
  val deleteVerifiedFile: Boolean = false,
  val abandonOwnedSession: Boolean = false,
  val clearTransient: Boolean = false,
)
