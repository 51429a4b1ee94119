/*
 * A two-valued scope, INVITATION or ROOM, with no further data attached.
 */
package expo.modules.callkittelecom.terminal

enum class TerminalScope { INVITATION, ROOM }
