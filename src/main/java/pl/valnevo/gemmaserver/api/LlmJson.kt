package pl.valnevo.gemmaserver.api

import kotlinx.serialization.json.Json

/** The one Json of the API: lenient on unknown keys, writes defaults, leaves nulls out. */
val llmJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    explicitNulls = false
}
