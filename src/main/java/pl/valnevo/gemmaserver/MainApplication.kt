package pl.valnevo.gemmaserver

import android.app.Application
import pl.valnevo.gemmaserver.billing.BillingManager

/** The app: owns the [BillingManager], which starts the trial on the first run. */
class MainApplication : Application() {
    val billing: BillingManager by lazy { BillingManager(this) }

    override fun onCreate() {
        super.onCreate()
        billing.refreshTrial()
    }
}
