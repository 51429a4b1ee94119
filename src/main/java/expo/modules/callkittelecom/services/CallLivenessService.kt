/*
 * Keeps calls alive only while they keep confirming: arm() records a lease and notification per
 * call and starts this foreground service with a one-use start token, confirm() renews the lease,
 * and retire() drops it. Leases, notifications, pending tokens and the running instance live in
 * the companion under its lock, so the static entry points and the service share them.
 * onStartCommand promotes the service, adopts a connected call's lease into owned, and drives a
 * one-second tick plus a CallWakeDeadline set to the earliest owned deadline. Expiry, Doze, wake
 * arming failure, task removal and destruction report the affected calls ended as FAILED.
 */
package expo.modules.callkittelecom.services

import android.Manifest
import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock

import androidx.core.content.ContextCompat

import expo.modules.callkittelecom.managers.CallManager
import expo.modules.callkittelecom.managers.CallNotificationManager
import expo.modules.callkittelecom.models.CallEndedReason
import expo.modules.callkittelecom.models.CallSessionStatus
import expo.modules.callkittelecom.store.CallStore

import java.util.UUID

/** Foreground service that ends calls whose confirmation lease has expired. */
class CallLivenessService : Service() {
  companion object {
    /**
     * Lease identity matters: endOwned and refreshWakeDeadline count an owned lease only while
     * this exact object is still stored here.
     */
    private val leases = mutableMapOf<UUID, CallConfirmationLease>()
    private val notifications = mutableMapOf<UUID, Notification>()
    /**
     * Each issued start token keeps the service from stopping until onStartCommand consumes it,
     * even if the call's notification entry is gone by then.
     */
    private val pendingStarts = mutableMapOf<String, Notification>()
    /**
     * Set when onStartCommand adopts a connected call and cleared in onDestroy only if it is still
     * that instance.
     */
    private var activeService: CallLivenessService? = null

    @Synchronized
    fun arm(context: Context, id: UUID, notification: Notification) {
      // Re-arming an existing call keeps its lease and original startedAt, so the fixed window is
      // not reset; only the notification is replaced.
      leases.putIfAbsent(id, CallConfirmationLease(SystemClock.elapsedRealtime()))
      notifications[id] = notification
      val token = UUID.randomUUID().toString()
      pendingStarts[token] = notification
      try {
        ContextCompat.startForegroundService(
          context,
          Intent(context, CallLivenessService::class.java)
            .putExtra("callId", id.toString())
            .putExtra("startToken", token),
        )
      } catch (e: Exception) {
        // Dropping the token stops it from holding the service alive after the start request
        // failed.
        pendingStarts.remove(token)
        CallManager.shared.reportCallEnded(id, CallEndedReason.FAILED)
      }
    }

    @Synchronized
    fun confirm(context: Context, id: UUID): Boolean {
      // An unknown id returns false without ending anything.
      val lease = leases[id] ?: return false
      if (!lease.confirm(SystemClock.elapsedRealtime())) {
        CallManager.shared.reportCallEnded(id, CallEndedReason.FAILED)
        return false
      }
      // The renewed notification is stored before the deadline refresh and microphone upgrade use
      // it.
      notifications[id]?.let {
        notifications[id] = CallNotificationManager.renewOngoingNotification(context, it)
      }
      // confirmedAt moved, so the wake deadline moves too: confirming at 50 s shifts a 90 s
      // deadline to 140 s while the fixed window is later.
      activeService?.refreshWakeDeadline()
      // Upgrade failures are swallowed, so a successful renewal still returns true.
      notifications[id]?.let { notification ->
        activeService?.let { runCatching { it.upgradeMicrophone(notification) } }
      }
      return true
    }

    @Synchronized
    fun retire(context: Context, id: UUID) {
      leases.remove(id)
      notifications.remove(id)
      // Re-arm the watchdog for the leases this service still owns.
      activeService?.refreshWakeDeadline()
      // With leases or start tokens left, the service keeps running and its tick stops it later.
      if (leases.isEmpty() && pendingStarts.isEmpty()) context.stopService(Intent(context, CallLivenessService::class.java))
    }

    @Synchronized
    fun reconcile(context: Context, confirmedId: UUID?) {
      val now = SystemClock.elapsedRealtime()
      // Ends every lease except confirmedId, which ends too if expired; with null every lease
      // ends. Keys are copied before reporting.
      leases.filter { (id, lease) -> id != confirmedId || lease.expired(now) }.keys.toList().forEach {
        CallManager.shared.reportCallEnded(it, CallEndedReason.FAILED)
      }
      if (CallStore.allSessions().isEmpty()) CallNotificationManager.cancel(context)
    }
  }

  /**
   * Leases adopted by this instance; entries stay but only count while the companion still holds
   * the same lease object.
   */
  private val owned = mutableMapOf<UUID, CallConfirmationLease>()
  private val handler = Handler(Looper.getMainLooper())
  private var wakeDeadline: CallWakeDeadline? = null
  private val tick = object : Runnable {
    override fun run() {
      // Expired ids are collected under the lock and reported outside it.
      val expired = synchronized(Companion) {
        leases.filterValues { it.expired(SystemClock.elapsedRealtime()) }.keys.toList()
      }
      expired.forEach { CallManager.shared.reportCallEnded(it, CallEndedReason.FAILED) }
      val idle = synchronized(Companion) { leases.isEmpty() && pendingStarts.isEmpty() }
      // Stops once no lease or start token remains, otherwise checks again in one second.
      if (idle) stopSelf() else handler.postDelayed(this, 1_000)
    }
  }

  /**
   * Written by promote and read in upgradeMicrophone, which confirm may call off the main thread.
   */
  @Volatile private var micTyped = false

  override fun onBind(intent: Intent?): IBinder? = null

  private fun endOwned() {
    val current = synchronized(Companion) {
      owned.filter { (id, lease) -> leases[id] === lease }.keys.toList()
    }
    // Report the calls outside the lock.
    current.forEach { CallManager.shared.reportCallEnded(it, CallEndedReason.FAILED) }
  }

  /**
   * Arms the earliest deadline among current owned leases: deadlines of 90000 and 140000 arm
   * 90000. With none, the wake is closed.
   */
  private fun refreshWakeDeadline() {
    val deadline = synchronized(Companion) {
      owned.filter { (id, lease) -> leases[id] === lease }.values.minOfOrNull { it.deadline() }
    }
    if (deadline == null) {
      wakeDeadline?.close()
      wakeDeadline = null
      return
    }
    try {
      // Skipped while no wake deadline exists yet; any arming failure ends the owned calls and
      // stops.
      wakeDeadline?.arm(deadline)
    } catch (e: Exception) {
      endOwned()
      stopAfterIssuedStarts()
    }
  }

  private fun stopAfterIssuedStarts() {
    if (synchronized(Companion) { pendingStarts.isEmpty() }) {
      stopSelf()
      return
    }

    // Issued start tokens still await their promote(); keep ticking until
    // they are consumed.
    handler.removeCallbacks(tick)
    // Removing first avoids a second tick loop; the tick stops the service once tokens and leases
    // are gone.
    handler.post(tick)
  }

  /**
   * Re-promotes the service with the microphone type once RECORD_AUDIO
   * is granted and the service is not already microphone-typed.
   */
  fun upgradeMicrophone(notification: Notification) {
    if (!micTyped && microphoneAllowed()) promote(notification)
  }

  /**
   * Microphone typing is attempted only on API 30 and above with RECORD_AUDIO granted.
   */
  private fun microphoneAllowed(): Boolean {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
      ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
  }

  private fun promote(notification: Notification) {
    // Below API 29 the typed startForeground overload is unavailable.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      micTyped = false
      startForeground(CallNotificationManager.NOTIFICATION_ID, notification)
      return
    }
    if (microphoneAllowed()) {
      try {
        startForeground(CallNotificationManager.NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        // Success means Android accepted the microphone type, not
        // merely that the application manifest contained the permission.
        micTyped = true
        return
      } catch (e: SecurityException) {
      } catch (e: IllegalArgumentException) {
      } catch (e: IllegalStateException) {
      }
    }
    // Falls back to the phone call type alone when the microphone type is not allowed or was
    // rejected.
    micTyped = false
    startForeground(CallNotificationManager.NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A missing or malformed callId yields null, but the token may still find a notification.
    val id = runCatching { UUID.fromString(intent?.getStringExtra("callId")) }.getOrNull()
    val token = intent?.getStringExtra("startToken")
    val notification = synchronized(Companion) {
      // The call's current notification wins over the one captured at start.
      id?.let { notifications[it] } ?: token?.let { pendingStarts[it] }
    }
    if (notification == null) {
      stopSelf(startId)
      return START_NOT_STICKY
    }
    promote(notification)
    // The token is consumed only after promotion, so it kept the service alive until it was in the
    // foreground.
    synchronized(Companion) { token?.let(pendingStarts::remove) }
    // Without a connected session there is nothing to own: keep showing another
    // call's notification or leave the foreground, then stop when nothing is left.
    val session = id?.let(CallStore::session)
    if (id == null || session == null || session.status != CallSessionStatus.CONNECTED) {
      // Any other call's notification keeps the service in the foreground.
      val remaining = synchronized(Companion) { notifications.values.firstOrNull() }
      if (remaining != null) promote(remaining) else stopForeground(STOP_FOREGROUND_REMOVE)
      if (synchronized(Companion) { leases.isEmpty() && pendingStarts.isEmpty() }) stopSelf(startId)
      else {
        handler.removeCallbacks(tick)
        handler.post(tick)
      }
      return START_NOT_STICKY
    }
    // activeService is set even when no lease was adopted.
    synchronized(Companion) {
      leases[id]?.let { owned[id] = it }
      activeService = this
    }
    try {
      // Created once per instance; both its deadline and Doze callbacks act on the owned calls.
      if (wakeDeadline == null) {
        wakeDeadline = CallWakeDeadline(
          this,
          onDeadline = { tick.run() },
          onIdle = {
            // Entering Doze ends every owned call.
            endOwned()
            stopAfterIssuedStarts()
          },
        )
      }
      refreshWakeDeadline()
    } catch (e: Exception) {
      endOwned()
      stopAfterIssuedStarts()
      return START_NOT_STICKY
    }
    // Restarting the tick prevents duplicate loops across repeated start commands.
    handler.removeCallbacks(tick)
    handler.post(tick)
    return START_NOT_STICKY
  }

  override fun onTaskRemoved(rootIntent: Intent?) {
    // Null confirmedId ends every lease, not just owned ones.
    reconcile(this, null)
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopAfterIssuedStarts()
    super.onTaskRemoved(rootIntent)
  }

  override fun onDestroy() {
    handler.removeCallbacks(tick)
    // The wake is closed before endOwned so reports cannot re-arm it.
    wakeDeadline?.close()
    wakeDeadline = null
    endOwned()
    // A newer instance may already have replaced this one.
    synchronized(Companion) { if (activeService === this) activeService = null }
    stopForeground(STOP_FOREGROUND_REMOVE)
    // The shared notification is cancelled only when no session remains.
    if (CallStore.allSessions().isEmpty()) CallNotificationManager.cancel(this)
    super.onDestroy()
  }
}
