package pl.valnevo.gemmaserver.settings

/** Zakres dostępu klientów do serwera. */
enum class AccessScope {
    /**
     * AppSettings defaults to LAN; declaration order sets each constant's ordinal.
     */
    THIS_DEVICE,
    LAN,
    HOTSPOT,
    PUBLIC
}
