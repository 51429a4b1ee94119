/*
 * Turns platform install results and a saved snapshot of an interrupted self-update into plain
 * strings and recovery decisions, and also holds the localized text for the post-update
 * notification. Every function is pure: it holds no state and reads nothing but its arguments. The
 * recovery path checks the installed version first, then the stored phase, then the owned install
 * session and whether the verified file is present. It returns the phase to resume, the error to
 * show and which cleanup steps to run.
 */
package net.prilabex.selfupdate

import android.content.pm.PackageInstaller

/**
 * A null message counts as empty, and only the first 2,048 characters are scanned, so the regex
 * cost stays bounded. For example, status 1 with a message containing INSTALL_FAILED_ABC gives
 * "Android status=1; INSTALL_FAILED_ABC". With no match the result is just "Android status=1".
 */
internal fun installStatusDetail(status: Int, message: String?): String {
    // The word boundaries and the 1–80 character suffix of uppercase letters, digits and
    // underscores keep the match to a single platform token.
    val code = Regex("\\bINSTALL_(?:FAILED|PARSE_FAILED)_[A-Z0-9_]{1,80}\\b")
        .find((message ?: "").take(2_048))?.value
    return "Android status=$status${code?.let { "; $it" }.orEmpty()}"
}

/** A committed session only keeps confirmation errors and the unknown-status error. */
private fun committedError(error: String?): String? =
    error?.takeIf { it.startsWith("install_confirmation_") || it == "install_session_status_unknown" }

/**
 * Signer equality between the installed package and an update archive.
 * Multi-signer archives must match exactly. Single-signer archives may also
 * match when the archive's signing history contains the installed signers.
 */
internal fun matchesInstalledSigner(
    installedCurrent: Set<String>,
    archiveCurrent: Set<String>,
    archiveHistory: Set<String>,
    multiSigner: Boolean,
): Boolean = installedCurrent.isNotEmpty() && archiveCurrent.isNotEmpty() &&
    if (multiSigner) installedCurrent == archiveCurrent else
        installedCurrent == archiveCurrent || archiveHistory.containsAll(installedCurrent)

/**
 * Branch order matters because every zh branch tests language first. Traditional text needs script
 * Hant or country TW, HK or MO, so zh with country SG and no script falls through to Simplified.
 */
internal fun updateNotificationCopy(
    language: String,
    country: String,
    script: String,
    version: String,
): UpdateNotificationCopy = when {
    // This branch must stay above the plain zh branch, or that branch would catch Traditional
    // locales too.
    language == "zh" && (script == "Hant" || country in setOf("TW", "HK", "MO")) -> UpdateNotificationCopy(
        channel = "應用程式更新",
        title = "PrilaBex 已更新至 $version",
        body = "點按開啟",
    )
    language == "zh" -> UpdateNotificationCopy(
        channel = "应用更新",
        title = "PrilaBex 已更新到 $version",
        body = "点按打开",
    )
    language == "ja" -> UpdateNotificationCopy(
        channel = "アプリの更新",
        title = "PrilaBex を $version に更新しました",
        body = "タップして開く",
    )
    language == "es" -> UpdateNotificationCopy(
        channel = "Actualizaciones de la app",
        title = "PrilaBex se actualizó a $version",
        body = "Toca para abrir",
    )
    else -> UpdateNotificationCopy(
        channel = "App updates",
        title = "PrilaBex updated to $version",
        body = "Tap to open",
    )
}

/**
 * Any other status falls to install_failed, including ones not listed here, such as
 * STATUS_FAILURE_ABORTED.
 */
internal fun installStatusError(status: Int): String = when (status) {
    PackageInstaller.STATUS_FAILURE_CONFLICT -> "install_conflict"
    PackageInstaller.STATUS_FAILURE_BLOCKED -> "install_blocked"
    PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> "install_incompatible"
    PackageInstaller.STATUS_FAILURE_INVALID -> "install_invalid"
    PackageInstaller.STATUS_FAILURE_TIMEOUT -> "install_timeout"
    else -> "install_failed"
}

/** Translates the observed phase, verified file and owned session into a recovery decision. */
internal fun recoverSelfUpdateState(snapshot: SelfUpdateRecoverySnapshot): SelfUpdateRecoveryDecision {
    // A matching installed version overrides the phase and the worker state. It marks the update
    // done and deletes the archive, but it does not touch the owned session.
    if (snapshot.installedMatchesTarget) return SelfUpdateRecoveryDecision(
        phase = "completed",
        updateVerified = true,
        deleteVerifiedFile = true,
    )

    // This applies only when no worker is running; with an active worker, the phase logic below
    // decides. The owned session is abandoned unless it is ABSENT.
    if (snapshot.installedNewerThanTarget && !snapshot.workerActive) {
        return SelfUpdateRecoveryDecision(
            phase = "idle",
            updateVerified = true,
            deleteVerifiedFile = true,
            abandonOwnedSession = snapshot.ownedSessionState != OwnedInstallSessionState.ABSENT,
            clearTransient = true,
        )
    }

    // Any phase not matched below, such as idle, is passed through unchanged along with its stored
    // error.
    return when (snapshot.phase) {
        "verified" -> when (snapshot.ownedSessionState) {
            OwnedInstallSessionState.COMMITTED -> SelfUpdateRecoveryDecision(
                phase = "installing",
                error = committedError(snapshot.storedError),
            )
            OwnedInstallSessionState.UNKNOWN -> SelfUpdateRecoveryDecision(
                phase = "installing",
                error = "install_session_status_unknown",
            )
            // The session was opened but never committed, so both the session and the archive are
            // dropped. The phase stays verified, now with a preparation error.
            OwnedInstallSessionState.UNCOMMITTED -> SelfUpdateRecoveryDecision(
                phase = "verified",
                error = "install_preparation_interrupted",
                deleteVerifiedFile = true,
                abandonOwnedSession = true,
            )
            // Nothing needs cleaning up, so the phase and the stored error are both kept.
            OwnedInstallSessionState.ABSENT -> SelfUpdateRecoveryDecision(
                phase = "verified",
                error = snapshot.storedError,
            )
        }
        "verifying" -> when {
            // A running worker owns this phase. Without one, the presence of the file picks
            // between cancelled and update_file_missing.
            snapshot.workerActive -> SelfUpdateRecoveryDecision(
                "verifying",
                snapshot.storedError,
            )
            snapshot.verifiedFilePresent -> SelfUpdateRecoveryDecision(
                "cancelled",
                "verification_interrupted",
            )
            else -> SelfUpdateRecoveryDecision(
                "error",
                "update_file_missing",
            )
        }
        "awaiting_restart" -> SelfUpdateRecoveryDecision(
            "awaiting_restart",
            snapshot.storedError,
        )
        "downloading" -> when {
            // A download with no running worker can't resume, so it is reported as cancelled.
            snapshot.workerActive -> SelfUpdateRecoveryDecision(
                "downloading",
                snapshot.storedError,
            )
            else -> SelfUpdateRecoveryDecision(
                "cancelled",
                "download_interrupted",
            )
        }
        "installing" -> when (snapshot.ownedSessionState) {
            // A committed owned session stays authoritative whether or not the
            // verified archive is still present.
            OwnedInstallSessionState.COMMITTED -> SelfUpdateRecoveryDecision(
                phase = "installing",
                error = committedError(snapshot.storedError),
            )
            OwnedInstallSessionState.UNKNOWN -> SelfUpdateRecoveryDecision(
                phase = "installing",
                error = "install_session_status_unknown",
            )
            // Either way the session is abandoned and the archive deleted. The presence of the
            // file only decides whether the user sees verified with install_interrupted or error
            // with update_file_missing.
            OwnedInstallSessionState.UNCOMMITTED -> SelfUpdateRecoveryDecision(
                phase = if (snapshot.verifiedFilePresent) "verified" else "error",
                error = if (snapshot.verifiedFilePresent) "install_interrupted" else "update_file_missing",
                deleteVerifiedFile = true,
                abandonOwnedSession = true,
            )
            // With no session, the archive is still deleted on both branches.
            OwnedInstallSessionState.ABSENT -> when {
                snapshot.verifiedFilePresent -> SelfUpdateRecoveryDecision(
                    "verified",
                    "install_interrupted",
                    deleteVerifiedFile = true,
                )
                else -> SelfUpdateRecoveryDecision(
                    "error",
                    "update_file_missing",
                    deleteVerifiedFile = true,
                )
            }
        }
        else -> SelfUpdateRecoveryDecision(snapshot.phase, snapshot.storedError)
    }
}
