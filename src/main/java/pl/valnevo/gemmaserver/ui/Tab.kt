/*
 * Defines the fixed set of top-level navigation tabs, each pairing a string resource id for its
 * label with a filled Material icon.
 */
package pl.valnevo.gemmaserver.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector
import pl.valnevo.gemmaserver.R

/**
 * The five top-level tabs. Each enum carries its label resource and a
 * Material icon.
 */
enum class Tab(val labelRes: Int, val icon: ImageVector) {
    /**
     * Declaration order fixes each entry's ordinal and the order of entries(), so reordering these
     * lines changes anything that relies on either.
     */
    DASHBOARD(R.string.tab_dashboard, Icons.Filled.PlayArrow),
    MODEL(R.string.tab_model, Icons.Filled.Memory),
    API(R.string.tab_api, Icons.Filled.Code),
    LOGS(R.string.tab_logs, Icons.Filled.List),
    SETTINGS(R.string.tab_settings, Icons.Filled.Settings),
}
