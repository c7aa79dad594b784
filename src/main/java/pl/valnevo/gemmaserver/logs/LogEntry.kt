package pl.valnevo.gemmaserver.logs

/** A single log entry. */
data class LogEntry(val atMillis: Long, val category: LogCategory, val message: String)
