/*
 * Holds a delay in milliseconds and a detach flag; DETACH uses zero delay.
 */
package expo.modules.callkittelecom.terminal

data class TerminalSchedulePlan(val delayMs: Long, val detach: Boolean) {
    companion object {
        val DETACH: TerminalSchedulePlan = TerminalSchedulePlan(0L, detach = true)
    }
}
