/*
 * Lists the downloadable catalog and any other local model files, and turns taps into the
 * callbacks it is given; downloading, deleting and selecting happen outside. Each catalog card
 * shows exactly one action row, chosen from the Pro entitlement, the id being downloaded and
 * whether the file is already downloaded. Downloads and deletions go through a dialog first, and
 * two remembered values hold the pending choice until the dialog closes.
 */
package pl.valnevo.gemmaserver.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pl.valnevo.gemmaserver.R
import pl.valnevo.gemmaserver.billing.Entitlements
import pl.valnevo.gemmaserver.engine.ModelInfo
import pl.valnevo.gemmaserver.model.DownloadableModel
import pl.valnevo.gemmaserver.model.ModelRepository
import pl.valnevo.gemmaserver.ui.UiState
import pl.valnevo.gemmaserver.ui.components.Badge
import pl.valnevo.gemmaserver.ui.components.GlowCard
import pl.valnevo.gemmaserver.ui.components.ProLock
import pl.valnevo.gemmaserver.ui.components.SectionLabel
import pl.valnevo.gemmaserver.ui.theme.danger
import pl.valnevo.gemmaserver.ui.theme.success

@Composable
fun ModelScreen(
    state: UiState,
    catalog: List<DownloadableModel>,
    isDownloaded: (DownloadableModel) -> Boolean,
    onSelect: (ModelInfo) -> Unit,
    onDownload: (DownloadableModel, Boolean) -> Unit,
    onImport: () -> Unit,
    onDeleteModel: (ModelInfo) -> Unit,
    onDeleteDownloaded: (DownloadableModel) -> Unit,
    onCancelDownload: (String) -> Unit,
    onOpenPaywall: () -> Unit,
) {
    // Falls back to the first local model when the saved id is missing, so a model can show as
    // active without being chosen.
    val active = state.selectedModel()
    // Until any health snapshot exists, a RAM total of 0 is passed in.
    val recommendedId = ModelRepository.recommendedId(state.displayHealth()?.ramTotalMb ?: 0L)
    // The model waiting for a network choice, and the name (with its delete action) to confirm.
    var askNetwork by remember { mutableStateOf<DownloadableModel?>(null) }
    var confirmDelete by remember { mutableStateOf<Pair<String, () -> Unit>?>(null) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(Icons.Filled.Memory, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Text(stringResource(R.string.tab_model), style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            // The refresh icon calls onImport.
            IconButton(onClick = onImport) { Icon(Icons.Filled.Refresh, stringResource(R.string.model_refresh)) }
        }

        GlowCard {
            Text(stringResource(R.string.model_active_model), style = MaterialTheme.typography.titleSmall)
            Text(active?.id ?: stringResource(R.string.model_no_active), style = MaterialTheme.typography.bodyLarge)
        }
        // The download error stays visible for as long as UiState carries it, above the catalog.
        state.downloadError?.let { Text(stringResource(R.string.model_download_failed, it), color = danger) }

        SectionLabel(stringResource(R.string.model_available_models))
        for (m in catalog) {
            // Checked once per card per composition, through the callback passed in.
            val downloaded = isDownloaded(m)
            GlowCard {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(m.id, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
                    if (m.id == recommendedId) Badge(stringResource(R.string.model_badge_recommended), MaterialTheme.colorScheme.tertiary)
                    if (downloaded) Badge(stringResource(R.string.model_badge_downloaded), success)
                }
                // Integer division in decimal megabytes. For example, approxBytes of 1_550_000_000
                // shows as 1550.
                Text(stringResource(R.string.model_size_mb_approx, m.approxBytes / 1_000_000), style = MaterialTheme.typography.bodySmall)
                // Branch order matters. A model the user is not entitled to shows only the lock,
                // even while it is downloading or already downloaded. A running download comes
                // before the downloaded check.
                when {
                    !Entitlements.canUseModel(m.id, state.isPro) -> ProLock(onClick = onOpenPaywall)
                    state.downloadingId == m.id -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A null percent counts as 0.
                        val pct = state.downloadPercent ?: 0
                        // 0% is shown as an indeterminate bar, as in the download notification.
                        if (pct == 0) LinearProgressIndicator(Modifier.weight(1f)) else LinearProgressIndicator({ pct / 100f }, Modifier.weight(1f))
                        Text("$pct%")
                        TextButton(onClick = { onCancelDownload(m.id) }) { Text(stringResource(R.string.download_cancel)) }
                    }
                    downloaded -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Matches the catalog id to a local file. When there is no match, only the
                        // delete button shows.
                        val local = state.models.firstOrNull { it.id == m.id }
                        if (local != null) {
                            if (active?.id == m.id) Badge(stringResource(R.string.model_badge_active), success)
                            else OutlinedButton(onClick = { onSelect(local) }) { Text(stringResource(R.string.model_use)) }
                        }
                        // Only stores the name and action; onDeleteDownloaded runs after the
                        // dialog confirms.
                        IconButton(onClick = { confirmDelete = m.id to { onDeleteDownloaded(m) } }) {
                            Icon(Icons.Filled.Delete, stringResource(R.string.model_delete_icon_desc))
                        }
                    }
                    else -> Button(onClick = { askNetwork = m }) { Text(stringResource(R.string.model_download)) }
                }
            }
        }

        SectionLabel(stringResource(R.string.model_custom_title))
        Text(stringResource(R.string.model_custom_desc), style = MaterialTheme.typography.bodySmall)
        // This notice depends on the whole local list, catalog files included, so it shows only
        // when no model file exists at all.
        if (state.models.isEmpty()) {
            GlowCard {
                Text(stringResource(R.string.model_empty_title), style = MaterialTheme.typography.titleSmall)
                Text(stringResource(R.string.model_empty_desc), style = MaterialTheme.typography.bodySmall)
            }
        }
        // Catalog downloads are handled above; here are the other files in the models folder.
        for (m in state.models.filter { local -> catalog.none { it.id == local.id } }) {
            // Only local files whose id matches no catalog entry reach this loop.
            GlowCard {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Column(Modifier.weight(1f)) {
                        Text(m.id, style = MaterialTheme.typography.bodyLarge)
                        // Same decimal integer division as the catalog size. Files under 1,000,000
                        // bytes show as 0.
                        Text(stringResource(R.string.model_size_mb_local, m.sizeBytes / 1_000_000), style = MaterialTheme.typography.bodySmall)
                    }
                    when {
                        // The active badge is checked before the entitlement, so an active model
                        // shows as active even if it would otherwise be locked.
                        active?.id == m.id -> Badge(stringResource(R.string.model_badge_active), success)
                        Entitlements.canUseModel(m.id, state.isPro) -> OutlinedButton(onClick = { onSelect(m) }) { Text(stringResource(R.string.model_use)) }
                        else -> ProLock(onClick = onOpenPaywall)
                    }
                    // Delete is offered for every custom file whatever its entitlement, and it
                    // always asks for confirmation first.
                    IconButton(onClick = { confirmDelete = m.id to { onDeleteModel(m) } }) {
                        Icon(Icons.Filled.Delete, stringResource(R.string.model_delete_icon_desc))
                    }
                }
            }
        }
    }

    // The confirm button passes true (Wi-Fi only) and the dismiss button passes false (any
    // network). Tapping outside the dialog starts no download. Both buttons clear askNetwork
    // before calling onDownload.
    askNetwork?.let { m ->
        AlertDialog(
            onDismissRequest = { askNetwork = null },
            title = { Text(stringResource(R.string.download_choice_dialog_title)) },
            text = { Text(stringResource(R.string.download_choice_dialog_text)) },
            confirmButton = {
                TextButton(onClick = { askNetwork = null; onDownload(m, true) }) { Text(stringResource(R.string.download_choice_wifi_only)) }
            },
            dismissButton = {
                TextButton(onClick = { askNetwork = null; onDownload(m, false) }) { Text(stringResource(R.string.download_choice_any_network)) }
            },
        )
    }
    // The stored action runs only from the confirm button. Cancel and tapping outside just drop
    // the pair.
    confirmDelete?.let { (name, delete) ->
        AlertDialog(
            onDismissRequest = { confirmDelete = null },
            title = { Text(stringResource(R.string.model_delete_dialog_title)) },
            text = { Text(stringResource(R.string.model_delete_dialog_text, name)) },
            confirmButton = {
                TextButton(onClick = { confirmDelete = null; delete() }) { Text(stringResource(R.string.model_delete_confirm), color = danger) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = null }) { Text(stringResource(R.string.model_delete_cancel)) } },
        )
    }
}
