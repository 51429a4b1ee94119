package net.prilabex.selfupdate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Delivers the install session's status and the replaced-package broadcast to the runtime. */
class PrilaBexSelfUpdateReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    when (intent.action) {
      "net.prilabex.selfupdate.INSTALL_STATUS" -> SelfUpdateRuntime.handleInstallStatus(context, intent)
      Intent.ACTION_MY_PACKAGE_REPLACED -> SelfUpdateRuntime.onPackageReplaced(context)
    }
  }
}
