/*
 * Keeps the newest log entries, up to capacity, in a deque guarded by one lock, so threads can
 * log, read and clear concurrently; snapshot returns a copy.
 */
package pl.valnevo.gemmaserver.logs

import java.util.ArrayDeque

/** Ring buffer of log entries. */
class LogBus(private val capacity: Int = 500) {

    private val ring = ArrayDeque<LogEntry>(capacity)
    private val lock = Any()

    fun log(category: LogCategory, message: String, at: Long) {
        synchronized(lock) {
            // When full, the oldest entry is evicted first; with capacity 500, the 501st log drops
            // the first.
            if (ring.size >= capacity) ring.pollFirst()
            ring.addLast(LogEntry(at, category, message))
        }
    }

    fun snapshot(filter: LogCategory): List<LogEntry> = synchronized(lock) {
        if (filter == LogCategory.ALL) ring.toList() else ring.filter { it.category == filter }
    }

    /** Exports all entries as text, one per line. */
    fun exportText(): String = snapshot(LogCategory.ALL).joinToString("\n") { "${it.atMillis} [${it.category}] ${it.message}" }

    fun clear() = synchronized(lock) { ring.clear() }
}
