/*
 * Lists six stop reasons; the enum carries no fields or behaviour.
 */
package expo.modules.callkittelecom.terminal

enum class TerminalStopReason {
    CALLER_CANCELLED,
    INVITATION_RETIRED,
    ANSWERED_ELSEWHERE,
    DECLINED_ELSEWHERE,
    ROOM_CLOSED,
    ROOM_EXPIRED,
}
