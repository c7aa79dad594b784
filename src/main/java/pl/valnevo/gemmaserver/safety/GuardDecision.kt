/*
 * These are the possible results of DeviceGuard.evaluate: carry on, or stop because of heat or low
 * battery.
 */
package pl.valnevo.gemmaserver.safety

enum class GuardDecision { OK, STOP_THERMAL, STOP_BATTERY }
