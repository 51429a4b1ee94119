package expo.modules.callkittelecom.terminal

import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Polls the terminal endpoint for a ringing call and forwards a validated stop to the host.
 *
 * A stop applied here is only ever a request: the host decides on the apply dispatcher whether
 * the exact ring is still active before stopping it.
 */
public class CallTerminalChannel(
    private val scope: CoroutineScope,
    private val host: CallTerminalHost,
    private val transport: CallTerminalTransport = HttpUrlCallTerminalTransport(),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val applyDispatcher: CoroutineDispatcher = Dispatchers.Main,
    private val monotonicMs: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    private val reads = ConcurrentHashMap<UUID, Job>()
    private val hinted = ConcurrentHashMap.newKeySet<UUID>()
    private val hintReads = ConcurrentHashMap<UUID, Job>()

    /** Number of live read loops. */
    public val activeReadCount: Int
        get() = reads.size

    /**
     * Start the bounded read loop for [id]. Does nothing when [origin] is null or a loop for
     * [id] is already running.
     */
    public fun attach(id: UUID, binding: TerminalReadBinding, origin: String?) {
        if (origin == null || reads.containsKey(id)) return
        val job = scope.launch { runReadLoop(id, binding, origin) }
        // Two concurrent calls can both pass the check above; only the one that wins this insert
        // keeps its loop, and the loser cancels its own job.
        if (reads.putIfAbsent(id, job) != null) {
            job.cancel()
        } else {
            job.invokeOnCompletion {
                // Removes only this job's entry, so a later attachment under the same id keeps its
                // loop and refresh. Clearing the hint flag lets that attachment make its own refresh.
                if (reads.remove(id, job)) {
                    hintReads.remove(id)?.cancel()
                    hinted.remove(id)
                }
            }
        }
    }

    /**
     * Single extra read for an attached [id]; at most one per attachment. Only a read that
     * validates against [binding] may reach the stop.
     */
    public fun refreshOnce(id: UUID, binding: TerminalReadBinding, origin: String?) {
        // hinted.add is false when a refresh was already made for this attachment, which keeps it
        // to one.
        if (origin == null || !reads.containsKey(id) || !hinted.add(id)) return
        val job = scope.launch {
            val result = try {
                withContext(ioDispatcher) {
                    transport.read(
                        origin,
                        CallTerminalProtocol.path(binding.roomId),
                        binding.authorizationHeader,
                        CallTerminalSchedule.REQUEST_TIMEOUT_MS,
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                TerminalTransportResult.TransportFailure
            }
            if (result is TerminalTransportResult.Body) {
                val outcome = CallTerminalProtocol.validate(binding, result.json)?.outcome
                if (outcome is TerminalOutcome.Stop) {
                    applyStop(id, binding, outcome)
                }
            }
        }
        hintReads[id] = job
        // Removes only this job's entry, so it cannot clear a newer refresh for the same id.
        job.invokeOnCompletion { hintReads.remove(id, job) }
    }

    /** Cancel the reads for [id]. */
    public fun detach(id: UUID) {
        reads.remove(id)?.cancel()
        hintReads.remove(id)?.cancel()
        hinted.remove(id)
    }

    /** Cancel every outstanding read. */
    public fun detachAll() {
        // Copies the keys first, because detach removes entries while the loop runs.
        for (id in reads.keys.toList()) detach(id)
    }

    private suspend fun runReadLoop(id: UUID, binding: TerminalReadBinding, origin: String) {
        val attachStart = monotonicMs()
        val path = CallTerminalProtocol.path(binding.roomId)
        var observedAt: Instant? = null
        var observedMono = 0L
        var consecutiveFailures = 0
        var throttleDelay: Long? = null
        var first = true
        while (true) {
            val elapsed = monotonicMs() - attachStart
            // The first read goes out at once; later ones wait for the schedule.
            if (first) {
                // A loop that starts after 45000 ms have already passed returns without making any
                // read.
                if (elapsed >= CallTerminalSchedule.NATIVE_RING_LIFETIME_MS) return
            } else {
                val observation = observedAt?.let {
                    // Passes only the time since the newest server observation. For example, an
                    // observation at local 10000 ms checked at 12500 ms passes 2500.
                    CallTerminalSchedule.serverRemainingMs(it, binding.expiresAt, monotonicMs() - observedMono)
                }
                val step = CallTerminalSchedule.plan(elapsed, consecutiveFailures, throttleDelay, observation)
                if (step.detach) return
                delay(step.delayMs)
                // A Retry-After value governs only the one wait that follows it.
                throttleDelay = null
            }
            first = false

            val result = try {
                withContext(ioDispatcher) {
                    transport.read(
                        origin,
                        path,
                        binding.authorizationHeader,
                        CallTerminalSchedule.REQUEST_TIMEOUT_MS,
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                TerminalTransportResult.TransportFailure
            }
            when (result) {
                is TerminalTransportResult.AuthorizationRetired -> return
                is TerminalTransportResult.TransportFailure -> consecutiveFailures += 1
                is TerminalTransportResult.Throttled -> {
                    throttleDelay = result.retryAfterMs
                    // A throttled reply still reached the server, so it ends the failure streak.
                    consecutiveFailures = 0
                }
                is TerminalTransportResult.Body -> {
                    val response = CallTerminalProtocol.validate(binding, result.json)
                    if (response != null) {
                        val previous = observedAt
                        // An older server timestamp is ignored, so a stale reply cannot change the
                        // remaining-time baseline.
                        if (previous == null || response.observedAt.isAfter(previous)) {
                            observedAt = response.observedAt
                            observedMono = monotonicMs()
                        }
                        when (val outcome = response.outcome) {
                            is TerminalOutcome.Stop -> {
                                applyStop(id, binding, outcome)
                                return
                            }
                            is TerminalOutcome.Detach -> return
                            is TerminalOutcome.NoAction -> Unit
                        }
                    }
                    // Any body resets the streak, even one that fails validation.
                    consecutiveFailures = 0
                }
            }
        }
    }

    // Hops to the apply dispatcher; the host stops only if that exact ring is still active.
    private suspend fun applyStop(id: UUID, binding: TerminalReadBinding, stop: TerminalOutcome.Stop): Boolean = withContext(applyDispatcher) {
        // A loop cancelled before this point returns false and never calls the host.
        if (!isActive) false else host.stopIfStillExactRing(id, binding, stop.reason)
    }
}
