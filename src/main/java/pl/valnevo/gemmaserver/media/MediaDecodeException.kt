package pl.valnevo.gemmaserver.media

/** Malformed / unsupported multimodal attachment. */
class MediaDecodeException(message: String) : Exception(message)
