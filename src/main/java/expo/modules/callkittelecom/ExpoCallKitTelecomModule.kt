/*
 * Exposes the call functions to JavaScript and passes each one to native singletons. Incoming,
 * connected and ended reports go to CallManager.shared, confirmation and reconciliation go to
 * CallLivenessService, and push registration and token reads go to VoIPPushManager. OnCreate binds
 * the manager to the React context and attaches this module to CallEventEmitter so native events
 * reach JavaScript; OnDestroy detaches it.
 */
package expo.modules.callkittelecom

import expo.modules.callkittelecom.events.CallEventEmitter
import expo.modules.callkittelecom.managers.CallManager
import expo.modules.callkittelecom.managers.VoIPPushManager
import expo.modules.callkittelecom.models.CallEndedReason
import expo.modules.callkittelecom.services.CallLivenessService
import expo.modules.callkittelecom.utils.CallKitTelecomLog
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.util.UUID

class ExpoCallKitTelecomModule : Module() {
  /**
   * This throws call_context_unavailable when there is no React context; only the functions that
   * need a Context call it.
   */
  private fun context() = appContext.reactContext ?: throw IllegalStateException("call_context_unavailable")

  override fun definition(): ModuleDefinitionData = ModuleDefinition {
    Name("ExpoCallKitTelecom")

    Events("onVoIPPushTokenUpdated", "onCallEnded")

    OnCreate {
      appContext.reactContext?.let {
        CallKitTelecomLog.configure(it)
        CallManager.shared.bind(it)
      }
      CallEventEmitter.attach(this@ExpoCallKitTelecomModule)
    }

    OnDestroy {
      CallEventEmitter.detach(this@ExpoCallKitTelecomModule)
    }

    Function("registerVoIPPush") {
      VoIPPushManager.register()
    }

    Function("getVoIPPushToken") {
      VoIPPushManager.token
    }

    // UUID.fromString throws on a malformed id, so the JavaScript call fails before the manager
    // sees it.
    Function("reportIncomingCall") { callId: String, eventId: String, metadata: Map<String, Any?>?, terminalOrigin: String? ->
      CallManager.shared.reportIncomingCall(UUID.fromString(callId), eventId, metadata, terminalOrigin)
    }

    Function("reportCallConnected") { callId: String ->
      CallManager.shared.reportCallConnected(UUID.fromString(callId))
    }

    Function("confirmCall") { callId: String ->
      CallLivenessService.confirm(context(), UUID.fromString(callId))
    }

    // An unknown wire name throws before any session is touched.
    Function("reportCallEnded") { callId: String, reason: String ->
      val ended = CallEndedReason.fromWireName(reason) ?: throw IllegalArgumentException("unknown_call_ended_reason")
      CallManager.shared.reportCallEnded(UUID.fromString(callId), ended)
    }

    // A null confirmedCallId is passed on as null.
    Function("reconcileCalls") { confirmedCallId: String? ->
      CallLivenessService.reconcile(context(), confirmedCallId?.let(UUID::fromString))
    }
  }
}
