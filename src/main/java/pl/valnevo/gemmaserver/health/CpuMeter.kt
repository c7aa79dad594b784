package pl.valnevo.gemmaserver.health

import java.io.File

/**
 * CPU usage of this app, sampled from /proc/self/stat (utime+stime jiffies).
 * The value is this process's share of total device CPU in % (0..100), averaged over all cores.
 *
 * Note: the very first reading after startup is always 0 — there is no reference point yet.
 */
object CpuMeter {

    /**
     * At least one core, so the percentage division never divides by zero.
     */
    private val cores: Int = Runtime.getRuntime().availableProcessors().coerceAtLeast(1)

    /** clock ticks (jiffies) per second. */
    private const val HZ = 100.0

    private var prevJiffies = -1L
    private var prevNs = 0L

    /** CPU % of this process since the previous call (0 at the first call). */
    @Synchronized
    fun samplePercent(): Double {
        // A failed read returns 0 and leaves the stored baseline untouched.
        val jiffies = readSelfCpuJiffies() ?: return 0.0
        val nowNs = System.nanoTime()
        if (prevJiffies < 0) {
            prevJiffies = jiffies; prevNs = nowNs; return 0.0
        }
        // A counter that went backwards counts as no CPU time.
        val dJiffies = (jiffies - prevJiffies).coerceAtLeast(0)
        // At least 1 ns elapsed, so the division below cannot be by zero.
        val dSec = (nowNs - prevNs).coerceAtLeast(1) / 1e9
        prevJiffies = jiffies; prevNs = nowNs
        val cpuSec = dJiffies / HZ
        // Example: 50 jiffies over 1 s on 4 cores gives 0.5 / 4 × 100 = 12.5%.
        return (cpuSec / (dSec * cores) * 100.0).coerceIn(0.0, 100.0)
    }

    private fun readSelfCpuJiffies(): Long? = try {
        val line = File("/proc/self/stat").readText()
        // fields after the ')' of the executable name; utime/stime are #14 and #15
        val afterComm = line.substring(line.lastIndexOf(')') + 1).trim().split(Regex("\\s+"))
        // indices: 0=state, ...; utime(14)→afterComm[11], stime(15)→afterComm[12]
        afterComm[11].toLong() + afterComm[12].toLong()
    } catch (_: Exception) {
        null
    }
}
