package pl.valnevo.gemmaserver.engine

/**
 * A compute backend a model is loaded on.
 */
enum class Backend {
    /**
     * Reordering these entries changes their ordinals and natural sort order.
     */
    CPU,
    GPU,
    NPU,
}
