/*
 * Resolves camera URIs and lens names to a CameraLens.
 */
package pl.valnevo.gemmaserver.camera

/** Maps a `camera://<front|back>` URI → a [CameraLens]. */
object CameraRef {

    /**
     * Case and surrounding spaces are ignored, and an unknown URI gives null.
     */
    fun parse(url: String): CameraLens? = when (url.trim().lowercase()) {
        "camera://back", "camera://rear", "camera://" -> CameraLens.BACK
        "camera://front" -> CameraLens.FRONT
        else -> null
    }

    /**
     * Null or any name other than front gives BACK.
     */
    fun lensFromName(name: String?): CameraLens =
        if (name?.trim()?.lowercase() == "front") CameraLens.FRONT else CameraLens.BACK
}
