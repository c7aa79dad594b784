package pl.valnevo.gemmaserver.billing

/** What the current user is entitled to right now (trial + purchase + dev override). */
data class Entitlement(
    val pro: Boolean,
    val trial: TrialState,
)
