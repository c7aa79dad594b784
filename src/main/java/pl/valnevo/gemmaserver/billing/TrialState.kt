package pl.valnevo.gemmaserver.billing

data class TrialState(
    val started: Boolean = false,   // a trial record exists
    val active: Boolean = false,    // trial entitles right now
    val daysRemaining: Int = 0,     // 0 if not active
    val expired: Boolean = false,   // record existed, trial no longer entitles
)
