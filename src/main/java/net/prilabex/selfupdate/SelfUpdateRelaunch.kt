package net.prilabex.selfupdate

import android.os.Build
import androidx.annotation.VisibleForTesting

/* --- relaunch arbitration -------------------------------------------------- */

internal const val RELAUNCH_WINDOW_MILLIS = 10 * 60 * 1000L
/**
 * This is 30 minutes, or 1,800,000 ms, for updatedNoticeDue. The bound is inclusive and a notice
 * time later than now is never due.
 */
internal const val UPDATED_NOTICE_WINDOW_MILLIS = 30 * 60 * 1000L

/**
 * Decides whether PrilaBex should request its own relaunch after an update.
 *
 * The replaced-package receiver ([RelaunchTrigger.PACKAGE_REPLACED]) relies on the
 * in-app update marker. Install-success recovery is a second path for the
 * PrilaBex-owned install session.
 *
 * Pure: every fact is supplied by the caller, so the arbitration is unit-testable
 * without a Context.
 */
@VisibleForTesting
internal fun decideRelaunch(snapshot: RelaunchSnapshot): RelaunchDecision {
    // Declines, but sets shouldConsume so the marker is not evaluated again.
    fun declined(reason: String) = RelaunchDecision(false, true, reason, true)

    // Replay guard: a version that was already handled is never relaunched again.
    if (snapshot.handledVersionCode == snapshot.installedVersionCode) {
        return RelaunchDecision(shouldLaunch = false, shouldConsume = true, reason = "already_handled")
    }
    val pendingCode = snapshot.recordedTargetVersionCode
    val recordedAt = snapshot.recordedAtElapsedMillis
    // A marker counts only with a positive code and a timestamp. Freshness is inclusive: recorded
    // at 1,000 with now at 601,000 is exactly the 10-minute window and still fresh. A timestamp
    // later than now is never fresh.
    val hasPending = pendingCode != null && pendingCode > 0L && recordedAt != null
    // Freshness only applies to a complete in-app update marker.
    val fresh = hasPending &&
        snapshot.nowElapsedMillis >= recordedAt!! &&
        snapshot.nowElapsedMillis - recordedAt <= RELAUNCH_WINDOW_MILLIS

    return when (snapshot.trigger) {
        // A null initiatedByThisApp is not treated as another installer, so it falls through to a
        // relaunch.
        RelaunchTrigger.PACKAGE_REPLACED -> when {
            // Not consumed, so the marker stays untouched.
            !hasPending -> RelaunchDecision(
                shouldLaunch = false,
                shouldConsume = false,
                reason = "not_started_in_app",
            )
            // A version mismatch is reported before expiry.
            pendingCode != snapshot.installedVersionCode -> declined("different_version")
            !fresh -> declined("expired")
            // An update installed by another installer is consumed without relaunching.
            snapshot.initiatedByThisApp == false -> RelaunchDecision(
                shouldLaunch = false,
                shouldConsume = true,
                reason = "installed_by_another_installer",
            )
            else -> RelaunchDecision(
                shouldLaunch = true,
                shouldConsume = true,
                reason = "in_app_update",
            )
        }
        // This path may relaunch without any in-app marker.
        RelaunchTrigger.INSTALL_SUCCESS -> when {
            // Only a callback for a PrilaBex-owned session may relaunch.
            !snapshot.ownedSessionCallback -> RelaunchDecision(
                shouldLaunch = false,
                shouldConsume = false,
                reason = "foreign_callback",
            )
            // The session target must match the installed version even when no marker exists.
            snapshot.sessionTargetVersionCode != snapshot.installedVersionCode -> declined("different_version")
            // The in-app marker is optional here, but when present it must match and be fresh.
            hasPending && pendingCode != snapshot.installedVersionCode -> declined("different_version")
            hasPending && !fresh -> declined("expired")
            else -> RelaunchDecision(
                shouldLaunch = true,
                shouldConsume = true,
                reason = "in_app_update",
            )
        }
    }
}

/** Describes how a relaunch can be offered on this platform. */
internal fun relaunchSupport(sdkInt: Int, notificationsAllowed: Boolean): String = when {
    // Below Q the relaunch is automatic. From Q on it needs a notification, or else the user
    // relaunches manually.
    sdkInt < Build.VERSION_CODES.Q -> "automatic"
    notificationsAllowed -> "notification"
    else -> "manual"
}

/**
 * Whether the post-update notice recorded for the installed version is still
 * within its window.
 */
@VisibleForTesting
internal fun updatedNoticeDue(
    noticeVersionCode: Long?,
    noticeAtElapsedMillis: Long?,
    installedVersionCode: Long,
    nowElapsedMillis: Long,
): Boolean =
    noticeVersionCode != null &&
        noticeAtElapsedMillis != null &&
        noticeVersionCode == installedVersionCode &&
        nowElapsedMillis >= noticeAtElapsedMillis &&
        nowElapsedMillis - noticeAtElapsedMillis <= UPDATED_NOTICE_WINDOW_MILLIS
