/*
 * Keeps a small relaunch record in private shared preferences and, once this app's own update is
 * installed, turns it into a reopen of the in-app update screen. record and forget only stage
 * edits on an editor the caller passes in, while refresh, onUpdated and consumeNotice commit their
 * own writes. onUpdated passes the stored target, its elapsed-time stamp and the last handled code
 * to decideRelaunch and commits the outcome. Unless the process is already in the foreground, it
 * then posts a notification and starts the update screen. The new build later calls consumeNotice
 * to take the notice that onUpdated left and to cancel that notification.
 */
package net.prilabex.selfupdate

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.util.Log

import java.util.Locale

/**
 * Reopens the app after one of its own updates has been installed, when the
 * relaunch decision allows it, and posts a notification as a way back in.
 */
internal object SelfUpdateRelaunchRuntime {
  /**
   * Every method reads and writes this one file, so the key names must match across record,
   * refresh, forget, onUpdated and consumeNotice.
   */
  private fun preferences(context: Context): SharedPreferences =
    context.getSharedPreferences("prilabex_self_update", Context.MODE_PRIVATE)

  /** Arm the relaunch for [targetVersionCode] on [editor], uncommitted. */
  fun record(
    editor: SharedPreferences.Editor,
    targetVersionCode: Long,
  ): SharedPreferences.Editor = editor
    .putLong("relaunchTargetVersionCode", targetVersionCode)
    .putLong(
      "relaunchRequestedAtElapsed",
      SystemClock.elapsedRealtime(),
    )

  /** Re-stamp the request time of an armed relaunch. */
  fun refresh(context: Context) {
    val preferences = preferences(context)
    // A stored target of 0 or less means no relaunch is armed, which matches the takeIf checks in
    // onUpdated; in that case nothing is written.
    if (
      preferences.getLong("relaunchTargetVersionCode", 0L) > 0L
    ) {
      // commit() writes synchronously, so the new stamp is stored before refresh returns.
      preferences.edit()
        .putLong(
          "relaunchRequestedAtElapsed",
          SystemClock.elapsedRealtime(),
        )
        .commit()
    }
  }

  /** Drop the relaunch record, uncommitted. */
  fun forget(editor: SharedPreferences.Editor): SharedPreferences.Editor = editor
    .remove("relaunchTargetVersionCode")
    .remove("relaunchRequestedAtElapsed")

  /**
   * Passes the SDK level and the current ability to post notifications to relaunchSupport and
   * returns its answer.
   */
  fun support(context: Context): String =
    relaunchSupport(Build.VERSION.SDK_INT, notificationsAllowed(context))

  /**
   * Both the runtime permission on Android 13 and later and the app-level notification toggle must
   * allow posting; any exception is logged and counts as not allowed.
   */
  private fun notificationsAllowed(context: Context): Boolean {
    return runCatching {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
        PackageManager.PERMISSION_GRANTED
      ) {
        // runCatching is inline, so this return leaves notificationsAllowed itself with false.
        return false
      }
      context.getSystemService(NotificationManager::class.java)?.areNotificationsEnabled() == true
    }.getOrElse {
      Log.w("PrilaBexSelfUpdate", "notification state unavailable", it)
      false
    }
  }

  /**
   * Called once an update to [installedVersionCode] is in place.
   *
   * Decides whether to reopen the app, records the outcome, and then acts on it.
   */
  @Synchronized
  fun onUpdated(
    context: Context,
    trigger: RelaunchTrigger,
    installedVersionName: String,
    installedVersionCode: Long,
    ownedSessionCallback: Boolean = false,
    sessionTargetVersionCode: Long? = null,
    initiatedByThisApp: Boolean? = null,
  ) {
    val preferences = preferences(context)
    val now = SystemClock.elapsedRealtime()

    val decision = decideRelaunch(
      RelaunchSnapshot(
        trigger = trigger,
        recordedTargetVersionCode = preferences
          .getLong("relaunchTargetVersionCode", 0L)
          .takeIf { it > 0 },
        recordedAtElapsedMillis = preferences
          .getLong("relaunchRequestedAtElapsed", 0L)
          .takeIf {
            // The stamp is only passed while a positive target is stored, so a leftover stamp
            // without a target reaches decideRelaunch as null.
            preferences.getLong("relaunchTargetVersionCode", 0L) > 0L
          },
        installedVersionCode = installedVersionCode,
        nowElapsedMillis = now,
        handledVersionCode = preferences
          .getLong("relaunchHandledVersionCode", 0L)
          .takeIf { it > 0 },
        ownedSessionCallback = ownedSessionCallback,
        sessionTargetVersionCode = sessionTargetVersionCode,
        initiatedByThisApp = initiatedByThisApp,
      ),
    )
    Log.i(
      "PrilaBexSelfUpdate",
      "relaunch $trigger for versionCode $installedVersionCode: ${decision.reason}",
    )

    // One editor gathers the consume, handled and notice writes, so they are stored together in
    // the single commit below.
    val edit = preferences.edit()
    // forget only stages the removals on edit; nothing is written until the commit.
    if (decision.shouldConsume) forget(edit)
    if (decision.markHandled) {
      edit.putLong("relaunchHandledVersionCode", installedVersionCode)
    }
    // Leave a notice for the new build to show once it is up.
    if (decision.shouldLaunch) {
      // The notice is stored even when the foreground check below later skips the reopen, so
      // consumeNotice can still return it.
      edit.putLong("updatedNoticeVersionCode", installedVersionCode)
        .putString("updatedNoticeVersionName", installedVersionName)
        .putLong("updatedNoticeAtElapsed", now)
    }
    edit.commit()

    if (!decision.shouldLaunch) return
    // Already visible: nothing to reopen.
    if (inForeground()) {
      Log.i("PrilaBexSelfUpdate", "relaunch skipped: already in the foreground")
      return
    }
    val label = "$installedVersionName ($installedVersionCode)"
    announce(context, label)
    reopen(context)
  }

  /** Whether this process currently has foreground importance. */
  private fun inForeground(): Boolean =
    runCatching {
      // getMyMemoryState fills in the importance of the calling process, where lower values mean
      // more important; any failure counts as not foreground.
      val state = ActivityManager.RunningAppProcessInfo()
      ActivityManager.getMyMemoryState(state)
      state.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }.getOrDefault(false)

  /** The in-app update screen, opened through the app's own view link. */
  private fun screenIntent(context: Context): Intent = Intent(
    Intent.ACTION_VIEW,
    Uri.parse("prilabex-familiar://android-update"),
  )
    .setPackage(context.packageName)
    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

  /**
   * Any failure here is logged and swallowed, so onUpdated still goes on to reopen.
   */
  private fun announce(context: Context, version: String) {
    runCatching {
      if (!notificationsAllowed(context)) return
      val manager = context.getSystemService(NotificationManager::class.java) ?: return
      val locale = Locale.getDefault()
      val copy = updateNotificationCopy(
        language = locale.language,
        country = locale.country,
        script = locale.script,
        version = version,
      )
      // Replaces the older update channel.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        manager.createNotificationChannel(
          NotificationChannel(
            "prilabex_app_update_reopen",
            copy.channel,
            NotificationManager.IMPORTANCE_HIGH,
          ),
        )
        manager.deleteNotificationChannel("prilabex_app_update")
      }
      // Request code 24095 matches the notification id that consumeNotice cancels;
      // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent with the same request code.
      val fallback = PendingIntent.getActivity(
        context,
        24095,
        screenIntent(context),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
      val notification = (
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          // The notification is removed when the notice window of 30 minutes ends.
          Notification.Builder(context, "prilabex_app_update_reopen")
            .setTimeoutAfter(UPDATED_NOTICE_WINDOW_MILLIS)
        } else {
          // Before Android 8 there are no channels, so the priority and defaults set on the
          // notification itself give it its weight.
          @Suppress("DEPRECATION")
          Notification.Builder(context)
            .setPriority(Notification.PRIORITY_HIGH)
            .setDefaults(Notification.DEFAULT_ALL)
        }
        )
        .setSmallIcon(android.R.drawable.stat_sys_download_done)
        .setContentTitle(copy.title)
        .setContentText(copy.body)
        .setCategory(Notification.CATEGORY_STATUS)
        .setContentIntent(fallback)
        .setAutoCancel(true)
        .build()
      // Because it reuses id 24095, a later notify replaces this notification, and consumeNotice
      // removes it by that id.
      manager.notify(24095, notification)
    }.onFailure { Log.w("PrilaBexSelfUpdate", "update notification unavailable", it) }
  }

  private fun reopen(context: Context) {
    runCatching {
      // If starting the activity throws, the exception is logged, and the notification posted just
      // before remains the way back in.
      context.startActivity(screenIntent(context))
      Log.i("PrilaBexSelfUpdate", "relaunch requested (Android ${Build.VERSION.SDK_INT})")
    }.onFailure {
      Log.w("PrilaBexSelfUpdate", "relaunch refused", it)
    }
  }

  /**
   * Takes the updated notice left by [onUpdated], removing it either way, and
   * returns its version name and code when it is still due.
   */
  @Synchronized
  fun consumeNotice(context: Context, installedVersionCode: Long): Map<String, Any>? {
    val preferences = preferences(context)
    // Without a positive stored code, the method returns at once, and nothing is removed or
    // cancelled.
    val recordedCode = preferences
      .getLong("updatedNoticeVersionCode", 0L)
      .takeIf { it > 0 } ?: return null
    val versionName = preferences.getString(
      "updatedNoticeVersionName",
      null,
    )
    val recordedAt = preferences.getLong("updatedNoticeAtElapsed", 0L)
    // updatedNoticeDue weighs the stored code and stamp against the installed code and the current
    // elapsed time.
    val due = updatedNoticeDue(
      noticeVersionCode = recordedCode,
      noticeAtElapsedMillis = recordedAt,
      installedVersionCode = installedVersionCode,
      nowElapsedMillis = SystemClock.elapsedRealtime(),
    )
    // The record is removed whether or not it was due, so each notice left by onUpdated is handed
    // out at most once.
    preferences.edit()
      .remove("updatedNoticeVersionCode")
      .remove("updatedNoticeVersionName")
      .remove("updatedNoticeAtElapsed")
      .commit()

    // The update notification goes together with the record.
    runCatching {
      context
        .getSystemService(NotificationManager::class.java)
        ?.cancel(24095)
    }.onFailure { Log.w("PrilaBexSelfUpdate", "update notification cancel unavailable", it) }

    // A missing name suppresses the result even when the notice is due, because the returned map
    // needs both values.
    if (!due || versionName == null) return null
    Log.i("PrilaBexSelfUpdate", "updated notice consumed for versionCode $recordedCode")
    return mapOf("versionName" to versionName, "versionCode" to recordedCode)
  }

}
