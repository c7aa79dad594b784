package pl.valnevo.gemmaserver.billing

import android.content.Context
import android.content.SharedPreferences

/** Thin SharedPreferences wrapper holding the encoded trial record. */
class TrialStore(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun read(): TrialRecord? = prefs.getString(KEY, null)?.let(TrialVault::decode)?.let(TrialRecord::parse)

    fun write(record: TrialRecord) {
        prefs.edit().putString(KEY, TrialVault.encode(record.serialize())).commit()
    }

    /** Starts the one-time trial if none exists. Returns the effective record, or null if purchased/none. */
    fun ensureStarted(now: Long, purchased: Boolean): TrialRecord? {
        read()?.let { return it }
        if (purchased) return null
        val rec = TrialRecord(trialStartMillis = now, lastSeenMillis = now, consumed = true)
        write(rec)
        return rec
    }

    fun bumpLastSeen(now: Long) {
        val r = read() ?: return
        if (now > r.lastSeenMillis) write(r.copy(lastSeenMillis = now))
    }

    companion object {
        const val PREFS = "gemserv_trial"
        private const val KEY = "t"
    }
}
