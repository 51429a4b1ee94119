package expo.modules.callkittelecom.utils

import android.content.Context
import android.content.pm.ApplicationInfo

/** Debug logging switch: on only in debuggable builds. */
object CallKitTelecomLog {
  @Volatile
  var enabled: Boolean = false
    private set

  fun configure(context: Context) {
    enabled = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
  }
}
