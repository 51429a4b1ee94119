/*
 * Schedules a wake-up at an elapsedRealtime deadline through two paths, a main-looper delayed
 * runnable and an AlarmManager listener, both calling onDeadline, while a timed partial wake lock
 * covers the wait. A receiver for device idle mode changes calls onIdle whenever the device is
 * idle, and arm() checks the same state at once. close() undoes the scheduling, lock and receiver,
 * and is needed to release them.
 */
package expo.modules.callkittelecom.services

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock

import androidx.core.content.ContextCompat

/** Elapsed-realtime wake plus alarm for one liveness owner. */
class CallWakeDeadline(
  private val context: Context,
  private val onDeadline: () -> Unit,
  private val onIdle: () -> Unit,
) {
  private val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
  private val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
  // PARTIAL_WAKE_LOCK keeps only the CPU awake.
  private val wake = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ExampleApp:call-confirmation")
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Both wake paths may run onDeadline for one deadline, so the callback must tolerate repeats.
   */
  private val deadlineCheck = Runnable { onDeadline() }
  private val listener = AlarmManager.OnAlarmListener { onDeadline() }
  private val receiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      if (power.isDeviceIdleMode) onIdle()
    }
  }

  init {
    // Non-counted, so repeated acquire calls from arm do not stack and one release frees the lock.
    wake.setReferenceCounted(false)
    ContextCompat.registerReceiver(
      context,
      receiver,
      IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED),
      ContextCompat.RECEIVER_NOT_EXPORTED,
    )
  }

  fun arm(deadline: Long) {
    // Clearing both paths first leaves only the latest deadline pending.
    alarms.cancel(listener)
    handler.removeCallbacks(deadlineCheck)
    // A past deadline still gets 1 ms. Example: deadline 100000 at now 40000 gives 60000 ms,
    // holding the wake lock 65000 ms.
    val delay = (deadline - SystemClock.elapsedRealtime()).coerceAtLeast(1)
    wake.acquire(delay + 5_000)
    // Fail if the main looper cannot take the check; callers then end the owned calls.
    if (!handler.postDelayed(deadlineCheck, delay)) {
      throw IllegalStateException("call_deadline_handler_unavailable")
    }
    // API 31 to 33 use set(); other levels use setExact().
    if (Build.VERSION.SDK_INT in Build.VERSION_CODES.S..Build.VERSION_CODES.TIRAMISU) {
      // Uses the same elapsed-realtime clock as the leases; the listener runs on the main looper
      // handler.
      alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, deadline, "ExampleApp:call-confirmation", listener, handler)
    } else {
      alarms.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, deadline, "ExampleApp:call-confirmation", listener, handler)
    }
    // Arming while already idle triggers onIdle right away, since no change broadcast will come.
    if (power.isDeviceIdleMode) onIdle()
  }

  fun close() {
    handler.removeCallbacks(deadlineCheck)
    alarms.cancel(listener)
    if (wake.isHeld) wake.release()
    // Unregistering can throw, which is ignored here.
    runCatching { context.unregisterReceiver(receiver) }
  }
}
