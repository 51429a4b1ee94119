/*
 * Tracks call sessions in CallStore and ties each one to its side effects. reportIncomingCall
 * stores a RINGING session and, when the event id and metadata yield a terminal read binding,
 * starts a read for it on terminalChannel. reportCallConnected stops that read, marks the session
 * CONNECTED and arms CallLivenessService with the ongoing notification. The JavaScript end report
 * and the channel's stopIfStillExactRing callback both go through end, which sends onCallEnded
 * only when a session was actually removed.
 */
package expo.modules.callkittelecom.managers

import android.content.Context
import expo.modules.callkittelecom.events.CallEventEmitter
import expo.modules.callkittelecom.models.CallEndedReason
import expo.modules.callkittelecom.models.CallSession
import expo.modules.callkittelecom.models.CallSessionStatus
import expo.modules.callkittelecom.services.CallLivenessService
import expo.modules.callkittelecom.store.CallStore
import expo.modules.callkittelecom.terminal.CallTerminalChannel
import expo.modules.callkittelecom.terminal.CallTerminalHost
import expo.modules.callkittelecom.terminal.CallTerminalProtocol
import expo.modules.callkittelecom.terminal.TerminalReadBinding
import expo.modules.callkittelecom.terminal.TerminalStopReason
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Owns the call sessions: rings with their terminal reads, connected calls with their liveness
 * lease. Every change goes through CallStore's atomic updates, so it holds no lock of its own and
 * can be called under CallLivenessService's lock.
 */
class CallManager private constructor() : CallTerminalHost {
  companion object {
    /**
     * This single instance is shared by the module, the push service and the tests.
     */
    val shared = CallManager()
  }

  @Volatile
  private var context: Context? = null

  /**
   * The channel calls back into this manager as its host; its reads run on the main dispatcher,
   * and SupervisorJob keeps one failed child from cancelling the others.
   */
  val terminalChannel = CallTerminalChannel(CoroutineScope(SupervisorJob() + Dispatchers.Main), this)

  fun bind(context: Context) {
    // Until bind runs, context is null, so connected calls are not armed and end does not retire
    // any lease.
    this.context = context.applicationContext
  }

  fun reportIncomingCall(id: UUID, eventId: String, metadata: Map<String, Any?>?, terminalOrigin: String?) {
    val binding = CallTerminalProtocol.parseBinding(eventId, metadata)
    CallStore.put(CallSession(id, CallSessionStatus.RINGING, binding, metadata, terminalOrigin))
    binding?.let { terminalChannel.attach(id, it, terminalOrigin) }
  }

  fun reportCallConnected(id: UUID) {
    terminalChannel.detach(id)
    // The read is detached first in any case; an unknown id then returns before anything is armed.
    CallStore.markConnected(id) ?: return
    val context = context ?: return
    CallLivenessService.arm(context, id, CallNotificationManager.ongoingNotification(context))
  }

  fun reportCallEnded(id: UUID, reason: CallEndedReason) {
    end(id, CallStore.remove(id), reason)
  }

  override fun stopIfStillExactRing(id: UUID, binding: TerminalReadBinding, reason: TerminalStopReason): Boolean {
    // The check and the removal happen in one atomic store step, so a ring that connected or was
    // re-reported with another binding is kept and false is returned.
    val session = CallStore.removeIf(id) { it.status == CallSessionStatus.RINGING && it.binding == binding }
      ?: return false
    end(id, session, CallEndedReason.from(reason))
    return true
  }

  private fun end(id: UUID, session: CallSession?, reason: CallEndedReason) {
    terminalChannel.detach(id)
    // The lease is retired even when no session was removed, for example on a repeated end report.
    context?.let { CallLivenessService.retire(it, id) }
    // Only the report that dropped the session tells JavaScript, so a call ends once.
    if (session == null) return
    CallEventEmitter.send(
      "onCallEnded",
      mapOf(
        "callId" to id.toString(),
        "reason" to reason.wireName,
        "metadata" to CallTerminalProtocol.jsSafeMetadata(session.metadata),
      ),
    )
  }
}
