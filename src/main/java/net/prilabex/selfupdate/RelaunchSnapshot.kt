package net.prilabex.selfupdate

/** Every fact [decideRelaunch] needs, read by the caller. */
internal data class RelaunchSnapshot(
  val trigger: RelaunchTrigger,
  val recordedTargetVersionCode: Long?,
  val recordedAtElapsedMillis: Long?,
  val installedVersionCode: Long,
  val nowElapsedMillis: Long,
  val handledVersionCode: Long?,
  val ownedSessionCallback: Boolean = false,
  val sessionTargetVersionCode: Long? = null,
  val initiatedByThisApp: Boolean? = null,
)
