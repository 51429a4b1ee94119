package expo.modules.callkittelecom.services

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import expo.modules.callkittelecom.managers.CallManager
import expo.modules.callkittelecom.managers.VoIPPushManager
import expo.modules.callkittelecom.models.CallSessionStatus
import expo.modules.callkittelecom.store.CallStore
import expo.modules.callkittelecom.terminal.RingstopCommand
import expo.modules.callkittelecom.terminal.RingstopHint

/** Receives the FCM token and the ring-stop pushes. */
class CallKitTelecomMessagingService : FirebaseMessagingService() {
  override fun onNewToken(token: String) {
    VoIPPushManager.updateToken(token)
  }

  override fun onMessageReceived(message: RemoteMessage) {
    val data: Map<String, Any?> = message.data
    // The ringing sessions that carry a terminal binding.
    val rings = CallStore.allSessions().mapNotNull { session ->
      session.binding?.takeIf { session.status == CallSessionStatus.RINGING }?.let { session to it }
    }
    val command = RingstopCommand.parse(data)
    if (command != null) {
      command.apply(rings.map { (session, binding) -> session.id to binding }, CallManager.shared::stopIfStillExactRing)
      return
    }
    // A hint only asks for one more read; the read decides whether the ring stops.
    val hint = RingstopHint.parse(data) ?: return
    for ((session, binding) in rings) {
      if (hint.matches(binding)) CallManager.shared.terminalChannel.refreshOnce(session.id, binding, session.terminalOrigin)
    }
  }
}
