package net.prilabex.selfupdate

/**
 * State observed when recovering an interrupted self-update.
 */
internal data class SelfUpdateRecoverySnapshot(
    val phase: String,
    val workerActive: Boolean,
    val installedMatchesTarget: Boolean,
    val installedNewerThanTarget: Boolean = false,
    val verifiedFilePresent: Boolean,
    val ownedSessionState: OwnedInstallSessionState,
    val storedError: String?,
)
