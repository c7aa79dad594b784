package pl.valnevo.gemmaserver.ui

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.core.content.ContextCompat
import pl.valnevo.gemmaserver.MainApplication
import pl.valnevo.gemmaserver.billing.BillingManager
import pl.valnevo.gemmaserver.ui.theme.GemmaTheme

/**
 * Single activity. Hosts the Compose tree, wires up the BillingManager,
 * and refreshes the view model state whenever the activity resumes.
 */
class MainActivity : ComponentActivity() {

    private val vm: AppViewModel by viewModels()

    // BillingManager is owned by MainApplication; fetched lazily on first use.
    private val billing: BillingManager by lazy { (application as MainApplication).billing }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Always-dark system bar style on both sides, regardless of the
        // system's light/dark setting.
        val night = SystemBarStyle.dark(Color.TRANSPARENT)
        // Runs before setContent, so the transparent bars and edge-to-edge window are in place
        // before the first composition draws.
        enableEdgeToEdge(statusBarStyle = night, navigationBarStyle = night)
        super.onCreate(savedInstanceState)

        // Must run in onCreate, because registerForActivityResult throws once the activity has
        // reached STARTED.
        requestNotificationsIfNeeded()

        setContent {
            // Theme follows the in-app dark theme setting from the VM state.
            val s = vm.state.collectAsState().value
            GemmaTheme(darkTheme = s.settings.darkTheme) {
                Surface {
                    AppRoot(
                        vm = vm,
                        onBuy = { billing.launchPurchase(this) },
                        onRestore = { vm.restorePurchase() },
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first one after onCreate, so state changed elsewhere
        // appears on return.
        vm.refresh()
        vm.refreshTrial()
    }

    private fun requestNotificationsIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; older versions need no
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                // The result is ignored, so denying the permission just leaves notifications off
                // without blocking the UI.
                registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* no-op */ }
                    .launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }
}
