/*
 * A stored call session is either still ringing or connected.
 */
package expo.modules.callkittelecom.models

enum class CallSessionStatus {
  RINGING,
  CONNECTED,
}
