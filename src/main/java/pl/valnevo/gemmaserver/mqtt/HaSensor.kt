package pl.valnevo.gemmaserver.mqtt

/** A Home Assistant *sensor* read from a key of the telemetry JSON. */
data class HaSensor(
    val key: String,              // HA object_id / unique suffix
    val name: String,             // display name
    val valueKey: String,         // telemetry JSON key to read
    val unit: String? = null,
    val deviceClass: String? = null,
)
