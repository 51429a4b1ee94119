package net.prilabex.selfupdate

/** What reported the update: the replaced-package broadcast or the owned session's success. */
internal enum class RelaunchTrigger {
  PACKAGE_REPLACED,
  INSTALL_SUCCESS,
}
