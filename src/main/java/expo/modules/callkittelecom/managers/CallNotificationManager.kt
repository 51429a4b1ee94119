/*
 * Builds, refreshes and cancels the single ongoing-call notification under NOTIFICATION_ID.
 * ongoingNotification makes a low-importance channel on Android O and later and returns an
 * ongoing, call-category notification stamped with the current time. renewOngoingNotification
 * rebuilds a given notification with a new time and posts it, and cancel removes it.
 */
package expo.modules.callkittelecom.managers

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/** The ongoing-call notification, the one CallLivenessService promotes itself with. */
object CallNotificationManager {
  const val NOTIFICATION_ID = 8400
  private const val CHANNEL_ID = "ongoing_call"

  private fun manager(context: Context): NotificationManager =
    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

  fun ongoingNotification(context: Context): Notification {
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // This runs on every build; creating a channel again with the same id does not add a second
      // channel.
      manager(context).createNotificationChannel(
        NotificationChannel(CHANNEL_ID, "Calls", NotificationManager.IMPORTANCE_LOW),
      )
      Notification.Builder(context, CHANNEL_ID)
    } else {
      @Suppress("DEPRECATION")
      Notification.Builder(context)
    }
    // The notification is only built here, not posted; the caller decides how to show it.
    return builder
      .setSmallIcon(android.R.drawable.sym_action_call)
      .setContentTitle("Call in progress")
      .setCategory(Notification.CATEGORY_CALL)
      .setOngoing(true)
      .setShowWhen(true)
      .setWhen(System.currentTimeMillis())
      .build()
  }

  /** Rebuilds [notification] with a fresh time and shows it in place of the current one. */
  fun renewOngoingNotification(context: Context, notification: Notification): Notification {
    val renewed = Notification.Builder.recoverBuilder(context, notification)
      .setWhen(System.currentTimeMillis())
      .build()
    manager(context).notify(NOTIFICATION_ID, renewed)
    return renewed
  }

  fun cancel(context: Context) {
    manager(context).cancel(NOTIFICATION_ID)
  }
}
