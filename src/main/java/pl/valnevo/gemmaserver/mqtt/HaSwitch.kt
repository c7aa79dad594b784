package pl.valnevo.gemmaserver.mqtt

/** A Home Assistant *switch*. */
data class HaSwitch(
    val key: String,              // HA object_id / unique suffix
    val name: String,             // display name
    val valueKey: String,         // telemetry JSON key holding the current state
)
