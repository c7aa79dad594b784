package pl.valnevo.gemmaserver.camera

/** The camera a capture is taken with. */
enum class CameraLens { BACK, FRONT }
