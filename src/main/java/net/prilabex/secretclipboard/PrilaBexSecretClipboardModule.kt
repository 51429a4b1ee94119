/*
 * Puts a secret on the Android clipboard under a random label flagged sensitive, stores that label
 * and a deadline in private preferences, and wipes the clip once the deadline passes. Expiry runs
 * from one delayed main-thread runnable and is checked again when the watched window regains focus
 * or the app starts or returns to the foreground. This catches deadlines missed while callbacks
 * did not run. The clipboard is cleared only while its label still matches the stored one.
 */
package net.prilabex.secretclipboard

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.view.View
import android.view.ViewTreeObserver
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.util.UUID

class PrilaBexSecretClipboardModule : Module() {
  /**
   * The decor view whose observer holds focusListener; watchWindow keeps at most one registration.
   */
  private var watchedWindow: View? = null
  private val main = Handler(Looper.getMainLooper())
  private val expiry = Runnable { checkExpiry() }
  private val focusListener = ViewTreeObserver.OnWindowFocusChangeListener { hasFocus ->
    if (hasFocus) {
      checkExpiry()
    }
  }

  private fun preferences(): SharedPreferences? =
    appContext.reactContext?.getSharedPreferences("prilabex-secret-clipboard", Context.MODE_PRIVATE)

  private fun manager(): ClipboardManager? =
    appContext.reactContext?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager

  private fun watchWindow(view: View?) {
    // Returning on the same view avoids adding the listener twice.
    if (view == watchedWindow) return
    // A dead observer throws on removal, so only a live one is detached.
    watchedWindow?.viewTreeObserver?.takeIf { it.isAlive }?.removeOnWindowFocusChangeListener(focusListener)
    watchedWindow = view
    view?.viewTreeObserver?.addOnWindowFocusChangeListener(focusListener)
  }

  private fun checkExpiry() {
    // Dropping the pending run first keeps a single expiry callback; a deadline 30 s away posts
    // one run for 30000 ms.
    main.removeCallbacks(expiry)
    val preferences = preferences() ?: return
    val label = preferences.getString("label", null) ?: return
    // A missing deadline reads as 0, so remaining goes negative and the clip is cleared at once.
    val remaining = preferences.getLong("deadline", 0) - System.currentTimeMillis()
    if (remaining > 0) {
      main.postDelayed(expiry, remaining)
    } else {
      clearOwnedClip(label)
    }
  }

  // Clears the clipboard only while it still holds the clip labelled by this module.
  private fun clearOwnedClip(expectedLabel: String): String {
    val preferences = preferences() ?: return "deferred"
    val manager = manager() ?: return "deferred"
    // A different stored label means a newer secret owns the record, so nothing is touched.
    if (preferences.getString("label", null) != expectedLabel) return "replaced"

    var result = "replaced"
    try {
      // Returning deferred keeps the stored record, so a later focus or foreground check retries.
      val description = manager.primaryClipDescription ?: return "deferred"
      if (description.label?.toString() == expectedLabel) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          manager.clearPrimaryClip()
        } else {
          // Below API 28 there is no clearPrimaryClip, so an empty plain-text clip overwrites the
          // secret.
          manager.setPrimaryClip(ClipData.newPlainText("", ""))
        }
        result = "cleared"
      }
    } catch (e: SecurityException) {
      return "deferred"
    }

    // The record is dropped whether this module cleared the clip or another clip had replaced it.
    preferences.edit().clear().apply()
    main.removeCallbacks(expiry)
    return result
  }

  override fun definition(): ModuleDefinitionData = ModuleDefinition {
    Name("PrilaBexSecretClipboard")

    // All work is posted to the main looper, the same queue the async functions run on.
    OnCreate {
      main.post {
        watchWindow(appContext.currentActivity?.window?.decorView)
        checkExpiry()
      }
    }

    OnActivityEntersForeground {
      main.post {
        watchWindow(appContext.currentActivity?.window?.decorView)
        checkExpiry()
      }
    }

    OnActivityDestroys {
      main.post { watchWindow(null) }
    }

    OnDestroy {
      main.post {
        watchWindow(null)
        main.removeCallbacks(expiry)
      }
    }

    AsyncFunction("setSecretAsync") { secret: String, seconds: Int ->
      val manager = manager() ?: return@AsyncFunction false
      val preferences = preferences() ?: return@AsyncFunction false
      val label = "prilabex-secret-${UUID.randomUUID()}"
      val clip = ClipData.newPlainText(label, secret)
      clip.description.extras = PersistableBundle().apply {
        putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
      }
      manager.setPrimaryClip(clip)

      // Seconds are clamped to 1..600, so 0 gives 1000 ms and 900 gives 600000 ms.
      val deadline = System.currentTimeMillis() + seconds.coerceIn(1, 600) * 1000L
      // commit reports failure synchronously, and without a stored deadline nothing would ever
      // clear the clip just set.
      val committed = preferences
        .edit()
        .putString("label", label)
        .putLong("deadline", deadline)
        .commit()
      if (!committed) {
        clearOwnedClip(label)
        return@AsyncFunction false
      }

      watchWindow(appContext.currentActivity?.window?.decorView)
      checkExpiry()
      true
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("clearSecretAsync") {
      // An empty record yields none, otherwise cleared, replaced or deferred from clearOwnedClip.
      val label = preferences()?.getString("label", null) ?: return@AsyncFunction "none"
      clearOwnedClip(label)
    }.runOnQueue(Queues.MAIN)
  }
}
