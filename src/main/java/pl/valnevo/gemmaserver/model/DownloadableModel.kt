package pl.valnevo.gemmaserver.model

/** A model that can be downloaded from the catalog. */
data class DownloadableModel(
    val id: String,
    val fileName: String,
    val url: String,
    val approxBytes: Long,
)
