package pl.valnevo.gemmaserver.metrics

import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicLong

/**
 * Thread-safe in-memory metrics: a bounded ring of the last [capacity]
 * requests plus the cumulative total and last throughput sample. Reads return
 * immutable snapshots so callers never observe partial state.
 */
class Metrics(private val capacity: Int = 20) {

    private val lock = Any()
    private val ring = ArrayDeque<RequestRecord>(capacity)
    private val total = AtomicLong(0)

    @Volatile
    private var lastTps: Double = 0.0

    @Volatile
    private var startedAt: Long? = null

    fun record(r: RequestRecord) {
        total.incrementAndGet()
        synchronized(lock) {
            // Evicts the oldest record once full, so the ring never exceeds capacity.
            if (ring.size >= capacity) ring.pollFirst()
            ring.addLast(r)
            // A zero rate, e.g. zero tokens, keeps the previous sample.
            if (r.tokensPerSecond > 0) lastTps = r.tokensPerSecond
        }
    }

    fun snapshot(): MetricsSnapshot = synchronized(lock) {
        // Stays 0 until markStarted; e.g. 90,500 ms elapsed gives 90 s.
        val uptime = startedAt?.let { (System.currentTimeMillis() - it) / 1000L } ?: 0L
        // toList copies the deque, so later records don't alter this snapshot.
        MetricsSnapshot(total.get(), ring.toList(), lastTps, uptime)
    }

    fun markStarted(at: Long) {
        startedAt = at
    }

    /** Uptime in whole seconds given an explicit clock. */
    fun uptimeSeconds(now: Long): Long = startedAt?.let { (now - it) / 1000L } ?: 0L

    fun reset() {
        synchronized(lock) { ring.clear() }
        total.set(0)
        lastTps = 0.0
        startedAt = null
    }
}
