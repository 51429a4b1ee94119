package expo.modules.callkittelecom.models

import expo.modules.callkittelecom.terminal.TerminalStopReason

/** Why a call ended; [wireName] is the value JavaScript sends and receives. */
enum class CallEndedReason(val wireName: String) {
  FAILED("failed"),
  REMOTE_ENDED("remoteEnded"),
  ANSWERED_ELSEWHERE("answeredElsewhere"),
  DECLINED_ELSEWHERE("declinedElsewhere");

  companion object {
    fun fromWireName(name: String): CallEndedReason? = entries.firstOrNull { it.wireName == name }

    /** Answered or declined elsewhere keep their meaning; every other terminal stop ended remotely. */
    fun from(reason: TerminalStopReason): CallEndedReason =
      when (reason) {
        TerminalStopReason.ANSWERED_ELSEWHERE -> ANSWERED_ELSEWHERE
        TerminalStopReason.DECLINED_ELSEWHERE -> DECLINED_ELSEWHERE
        else -> REMOTE_ENDED
      }
  }
}
