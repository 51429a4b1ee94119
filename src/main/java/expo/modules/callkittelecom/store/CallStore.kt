package expo.modules.callkittelecom.store

import expo.modules.callkittelecom.models.CallSession
import expo.modules.callkittelecom.models.CallSessionStatus
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** The live call sessions by UUID. Each change is atomic per call, so no caller needs a lock. */
object CallStore {
  private val sessions = ConcurrentHashMap<UUID, CallSession>()

  fun session(id: UUID): CallSession? = sessions[id]

  fun allSessions(): List<CallSession> = sessions.values.toList()

  fun put(session: CallSession) {
    sessions[session.id] = session
  }

  fun markConnected(id: UUID): CallSession? =
    sessions.computeIfPresent(id) { _, session -> session.copy(status = CallSessionStatus.CONNECTED) }

  fun remove(id: UUID): CallSession? = sessions.remove(id)

  /** Removes the session only if [predicate] holds for it at that moment; returns what it removed. */
  fun removeIf(id: UUID, predicate: (CallSession) -> Boolean): CallSession? {
    var removed: CallSession? = null
    sessions.computeIfPresent(id) { _, session ->
      if (predicate(session)) {
        removed = session
        null
      } else {
        session
      }
    }
    return removed
  }
}
