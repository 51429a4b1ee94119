/*
 * Checks the pure decision functions behind self-update, with no download or installer involved.
 * recoverSelfUpdateState turns a snapshot taken after a restart into a phase, an error and cleanup
 * flags; decideRelaunch judges whether a package replacement or an owned session's success reopens
 * the app. The notice window, install status mapping, notification copy and signer matching are
 * checked too. Small helpers fill every input with defaults, so each assertion spells out only the
 * inputs that matter.
 */
package net.prilabex.selfupdate

import android.content.pm.PackageInstaller
import net.prilabex.selfupdate.OwnedInstallSessionState.ABSENT
import net.prilabex.selfupdate.OwnedInstallSessionState.COMMITTED
import net.prilabex.selfupdate.OwnedInstallSessionState.UNCOMMITTED
import net.prilabex.selfupdate.OwnedInstallSessionState.UNKNOWN
import net.prilabex.selfupdate.RelaunchTrigger.INSTALL_SUCCESS
import net.prilabex.selfupdate.RelaunchTrigger.PACKAGE_REPLACED
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SelfUpdateRulesTest {
  /**
   * The defaults mean no session, the file present, no worker, an installed version neither
   * matching nor newer, and a stored error of stored. That error shows whether the stored error
   * passes through or is replaced. The snapshot takes the arguments in a different order: phase,
   * worker, matches, newer, file, session, error.
   */
  private fun recover(
    phase: String,
    session: OwnedInstallSessionState = ABSENT,
    file: Boolean = true,
    worker: Boolean = false,
    matches: Boolean = false,
    newer: Boolean = false,
    error: String? = "stored",
  ) = recoverSelfUpdateState(SelfUpdateRecoverySnapshot(phase, worker, matches, newer, file, session, error))

  @Test
  fun recoveryAfterARestart() {
    // The installed version settles the update whatever the phase; a newer one only without a worker.
    assertEquals(SelfUpdateRecoveryDecision("completed", null, true, true), recover("installing", COMMITTED, matches = true))
    // A newer installed version yields idle; the uncommitted-session case and the plain error case
    // differ only in the fifth argument.
    assertEquals(SelfUpdateRecoveryDecision("idle", null, true, true, true, true), recover("verified", UNCOMMITTED, newer = true))
    assertEquals(SelfUpdateRecoveryDecision("idle", null, true, true, false, true), recover("error", newer = true))
    // While a worker runs, a newer version does not interrupt: downloading and its stored error
    // stand.
    assertEquals(SelfUpdateRecoveryDecision("downloading", "stored"), recover("downloading", worker = true, newer = true))

    // Phases that need a live worker come back as cancelled, with an error naming the interrupted
    // step.
    assertEquals(SelfUpdateRecoveryDecision("cancelled", "download_interrupted"), recover("downloading"))
    assertEquals(SelfUpdateRecoveryDecision("cancelled", "verification_interrupted"), recover("verifying"))
    // A missing file outweighs the interrupted verification.
    assertEquals(SelfUpdateRecoveryDecision("error", "update_file_missing"), recover("verifying", file = false))
    assertEquals(SelfUpdateRecoveryDecision("awaiting_restart", "stored"), recover("awaiting_restart"))

    // A committed session stays authoritative and keeps only confirmation or unknown-status errors.
    assertEquals(SelfUpdateRecoveryDecision("installing", null), recover("installing", COMMITTED, file = false))
    assertEquals(
      SelfUpdateRecoveryDecision("installing", "install_confirmation_unavailable"),
      recover("verified", COMMITTED, error = "install_confirmation_unavailable"),
    )
    // An UNKNOWN session state is treated like a committed one but reports
    // install_session_status_unknown.
    assertEquals(SelfUpdateRecoveryDecision("installing", "install_session_status_unknown"), recover("verified", UNKNOWN))

    // An uncommitted session is abandoned with the file.
    assertEquals(
      SelfUpdateRecoveryDecision("verified", "install_preparation_interrupted", deleteVerifiedFile = true, abandonOwnedSession = true),
      recover("verified", UNCOMMITTED),
    )
    assertEquals(
      SelfUpdateRecoveryDecision("error", "update_file_missing", deleteVerifiedFile = true, abandonOwnedSession = true),
      recover("installing", UNCOMMITTED, file = false),
    )
    // Installing without any session falls back to verified with install_interrupted and deletes
    // the file.
    assertEquals(SelfUpdateRecoveryDecision("verified", "install_interrupted", deleteVerifiedFile = true), recover("installing"))
    // Verified with no session leaves the stored error untouched.
    assertEquals(SelfUpdateRecoveryDecision("verified", "stored"), recover("verified"))
  }

  /**
   * By default the marker records version 5 at time 1,000, the installed version is the literal 5,
   * and now is 601,000. That is exactly 600,000 after the marker, on the window's edge.
   */
  private fun relaunch(
    trigger: RelaunchTrigger,
    recorded: Long? = 5,
    at: Long? = 1_000,
    now: Long = 601_000,
    handled: Long? = null,
    owned: Boolean = false,
    sessionTarget: Long? = null,
    byThisApp: Boolean? = null,
  ) = decideRelaunch(RelaunchSnapshot(trigger, recorded, at, 5, now, handled, owned, sessionTarget, byThisApp))

  @Test
  fun relaunchDecisions() {
    // A fresh marker for the installed version relaunches (the window is inclusive) and marks it handled.
    assertEquals(RelaunchDecision(true, true, "in_app_update", true), relaunch(PACKAGE_REPLACED))
    // Replay guard.
    assertEquals(RelaunchDecision(false, true, "already_handled", true), relaunch(PACKAGE_REPLACED, handled = 5))
    // Without a complete marker nothing is consumed or marked.
    assertEquals(RelaunchDecision(false, false, "not_started_in_app", false), relaunch(PACKAGE_REPLACED, at = null))
    // Even far outside the window a wrong recorded version reports different_version, so the
    // version is judged before the window.
    assertEquals(RelaunchDecision(false, true, "different_version", true), relaunch(PACKAGE_REPLACED, recorded = 4, now = 10_000_000))
    // At 601,001 the marker is one unit past the window.
    assertEquals(RelaunchDecision(false, true, "expired", true), relaunch(PACKAGE_REPLACED, now = 601_001))
    // A clock before the marker's time also counts as expired.
    assertEquals(RelaunchDecision(false, true, "expired", true), relaunch(PACKAGE_REPLACED, now = 999))
    assertEquals(
      RelaunchDecision(false, true, "installed_by_another_installer", true),
      relaunch(PACKAGE_REPLACED, byThisApp = false),
    )

    // The owned session's success may relaunch without a marker, but a marker present must fit.
    assertEquals(RelaunchDecision(false, false, "foreign_callback", false), relaunch(INSTALL_SUCCESS, sessionTarget = 5))
    // An owned session targeting the installed version 5 relaunches without any marker.
    assertEquals(RelaunchDecision(true, true, "in_app_update", true), relaunch(INSTALL_SUCCESS, recorded = null, owned = true, sessionTarget = 5))
    // The session targets 6 while 5 is installed.
    assertEquals(RelaunchDecision(false, true, "different_version", true), relaunch(INSTALL_SUCCESS, owned = true, sessionTarget = 6))
    // The marker records 4 and conflicts with the session target 5.
    assertEquals(RelaunchDecision(false, true, "different_version", true), relaunch(INSTALL_SUCCESS, recorded = 4, owned = true, sessionTarget = 5))
    // At 700,000 the marker is 699,000 old, past the 600,000 window.
    assertEquals(RelaunchDecision(false, true, "expired", true), relaunch(INSTALL_SUCCESS, now = 700_000, owned = true, sessionTarget = 5))
  }

  @Test
  fun noticeWindowStatusesCopyAndSigners() {
    // The notice window ends 1,800,000 after the stored time, inclusive. A clock before that time
    // or a different version gives false.
    assertTrue(updatedNoticeDue(5, 1_000, 5, 1_801_000))
    assertFalse(updatedNoticeDue(5, 1_000, 5, 1_801_001))
    assertFalse(updatedNoticeDue(5, 1_000, 5, 999))
    assertFalse(updatedNoticeDue(4, 1_000, 5, 1_000))

    assertEquals("install_conflict", installStatusError(PackageInstaller.STATUS_FAILURE_CONFLICT))
    assertEquals("install_failed", installStatusError(PackageInstaller.STATUS_FAILURE))
    // Only the INSTALL_FAILED_ token of the message is kept, without the bracketed text around it.
    assertEquals(
      "Android status=1; INSTALL_FAILED_UPDATE_INCOMPATIBLE",
      installStatusDetail(1, "Failure [INSTALL_FAILED_UPDATE_INCOMPATIBLE: signatures differ]"),
    )
    // When the token lies after 2,048 characters of message, only the status number remains.
    assertEquals("Android status=1", installStatusDetail(1, "x".repeat(2_048) + " INSTALL_FAILED_LATE"))

    // The first string names the channel, the second is the title, the third the text.
    assertEquals(UpdateNotificationCopy("App updates", "PrilaBex updated to 2.0 (2)", "Tap to open"), updateNotificationCopy("en", "US", "", "2.0 (2)"))
    assertEquals("應用程式更新", updateNotificationCopy("zh", "HK", "", "2").channel)
    assertEquals("应用更新", updateNotificationCopy("zh", "CN", "", "2").channel)

    // Equal single sets match; differing sets match when the third set holds both.
    assertTrue(matchesInstalledSigner(setOf("a"), setOf("a"), emptySet(), multiSigner = false))
    assertTrue(matchesInstalledSigner(setOf("a"), setOf("b"), setOf("a", "b"), multiSigner = false))
    // With multiSigner, differing sets fail even when the third set holds both; all-empty sets
    // never match.
    assertFalse(matchesInstalledSigner(setOf("a"), setOf("a", "b"), setOf("a", "b"), multiSigner = true))
    assertFalse(matchesInstalledSigner(emptySet(), emptySet(), emptySet(), multiSigner = false))
  }
}
