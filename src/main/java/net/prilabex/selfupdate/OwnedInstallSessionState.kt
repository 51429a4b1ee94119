package net.prilabex.selfupdate

/**
 * What the package installer holds for the session id this app stored: no session, one still being
 * written, one sealed or committed, or a query that failed.
 */
internal enum class OwnedInstallSessionState {
  ABSENT,
  UNCOMMITTED,
  COMMITTED,
  UNKNOWN,
}
