/*
 * Holds the trial start, the last seen time and the consumed flag, and turns them into
 * pipe-separated text and back.
 */
package pl.valnevo.gemmaserver.billing

/** What is stored (encoded) for the trial. */
data class TrialRecord(val trialStartMillis: Long, val lastSeenMillis: Long, val consumed: Boolean) {
    fun serialize(): String =
        "${trialStartMillis}|${lastSeenMillis}|${if (consumed) 1 else 0}"

    companion object {
        fun parse(s: String): TrialRecord? {
            // Anything but three fields, two numeric times and a flag of 1 or 0 yields null.
            val p = s.split("|")
            if (p.size != 3) return null
            val t = p[0].toLongOrNull() ?: return null
            val l = p[1].toLongOrNull() ?: return null
            val c = when (p[2]) { "1" -> true; "0" -> false; else -> return null }
            return TrialRecord(t, l, c)
        }
    }
}
