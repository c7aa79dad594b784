/*
 * Builds a HealthSnapshot from RAM figures from ActivityManager, the sticky battery broadcast and
 * one CPU sample, plus the tokens-per-second rate the caller supplies. Each call advances
 * CpuMeter's shared reference point, so the CPU figure covers only the time since the previous
 * sample taken by any caller.
 */
package pl.valnevo.gemmaserver.health

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

/** Collects device health snapshots + the server's performance. */
object DeviceHealth {

    fun snapshot(context: Context, tokensPerSecond: Double): HealthSnapshot {
        // RAM
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mem = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        val mb = 1024L * 1024L
        val totalMb = mem.totalMem / mb
        // Both values are truncated to whole megabytes before subtracting.
        val usedMb = totalMb - (mem.availMem / mb)

        // Battery (sticky broadcast — register(null) without a receiver to read the current state)
        val batt = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = batt?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = batt?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        // A missing or negative level, or a zero scale, yields -1; level 45 of scale 50 gives 90,
        // truncated by integer division.
        val pct = if (level >= 0 && scale > 0) level * 100 / scale else -1
        // The extra is in tenths of a degree, so 315 becomes 31.5; with no broadcast this reads
        // 0.0.
        val tempC = (batt?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) ?: 0) / 10.0
        val status = batt?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL

        return HealthSnapshot(
            ramUsedMb = usedMb,
            ramTotalMb = totalMb,
            batteryPct = pct,
            batteryTempC = tempC,
            charging = charging,
            tokensPerSecond = tokensPerSecond,
            cpuPercent = CpuMeter.samplePercent(),
        )
    }
}
