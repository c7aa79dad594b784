/*
 * Root composable that picks between onboarding, the paywall and a tabbed main screen, then hands
 * the view model's state and callbacks to each screen. The UI state comes from the view model's
 * state flow. Whether the paywall is shown and which tab is selected are held locally in
 * remembered state. The checks run in a fixed order: onboarding first, then the paywall, then the
 * scaffold, and each earlier branch returns before the later ones are built.
 */
package pl.valnevo.gemmaserver.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import pl.valnevo.gemmaserver.ui.screens.ApiScreen
import pl.valnevo.gemmaserver.ui.screens.DashboardScreen
import pl.valnevo.gemmaserver.ui.screens.LogsScreen
import pl.valnevo.gemmaserver.ui.screens.ModelScreen
import pl.valnevo.gemmaserver.ui.screens.OnboardingScreen
import pl.valnevo.gemmaserver.ui.screens.PaywallScreen
import pl.valnevo.gemmaserver.ui.screens.SettingsScreen

@Composable
fun AppRoot(vm: AppViewModel, onBuy: () -> Unit, onRestore: () -> Unit) {
    // collectAsState recomposes AppRoot each time the view model emits a new state.
    val uiState by vm.state.collectAsState()
    var showPaywall by remember { mutableStateOf(false) }
    // The starting tab is computed only on first composition. If there are no models then, it
    // opens on MODEL. Models added later do not move the selection.
    var selectedTab by remember {
        mutableStateOf(if (uiState.models.isEmpty()) Tab.MODEL else Tab.DASHBOARD)
    }

    // Onboarding shows only when it is unfinished and no models exist. A user who already has a
    // model skips it even if completeOnboarding was never called.
    if (!uiState.onboardingDone && uiState.models.isEmpty()) {
        OnboardingScreen(
            state = uiState,
            recommended = vm.recommendedModel(),
            onDone = vm::completeOnboarding,
        )
        return
    }

    // The paywall replaces the whole scaffold, bottom bar included. Because selectedTab is
    // remembered, closing it returns to the tab that opened it.
    if (showPaywall) {
        PaywallScreen(uiState, onBuy = onBuy, onRestore = onRestore, onClose = { showPaywall = false })
        return
    }

    Scaffold(
        bottomBar = {
            NavigationBar {
                // The order of Tab.entries sets the left-to-right order of the navigation items.
                Tab.entries.forEach { tab ->
                    val label = stringResource(tab.labelRes)
                    NavigationBarItem(
                        selected = selectedTab == tab,
                        onClick = { selectedTab = tab },
                        icon = { Icon(tab.icon, contentDescription = label) },
                        label = { Text(label) },
                    )
                }
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding)) {
            when (selectedTab) {
                Tab.DASHBOARD -> DashboardScreen(
                    state = uiState,
                    onStart = vm::startServer,
                    onStop = vm::stopServer,
                    onOpenPaywall = { showPaywall = true },
                )
                Tab.MODEL -> ModelScreen(
                    state = uiState,
                    catalog = vm.catalog(),
                    isDownloaded = vm::isDownloaded,
                    onSelect = vm::selectModel,
                    onDownload = vm::download,
                    onImport = vm::refresh,
                    onDeleteModel = vm::deleteModel,
                    onDeleteDownloaded = vm::deleteDownloadedFile,
                    onCancelDownload = vm::cancelDownload,
                    onOpenPaywall = { showPaywall = true },
                )
                // Each toggle passes saveSettings a transform that copies the current settings
                // with one flag changed, leaving the other fields as they were.
                Tab.API -> ApiScreen(
                    state = uiState,
                    onToggleOpenAi = { enabled -> vm.saveSettings { it.copy(openAiEnabled = enabled) } },
                    onToggleOllama = { enabled -> vm.saveSettings { it.copy(ollamaEnabled = enabled) } },
                    onSendTest = vm::sendTestPrompt,
                    onUpgrade = { showPaywall = true },
                )
                Tab.LOGS -> LogsScreen(uiState)
                // Settings builds its own transform, and it is forwarded to saveSettings
                // unchanged.
                Tab.SETTINGS -> SettingsScreen(
                    state = uiState,
                    onSave = { transform -> vm.saveSettings(transform) },
                    onOpenPaywall = { showPaywall = true },
                    debugBuild = vm.isDebugBuild,
                    onDevProChanged = vm::setDevPro,
                )
            }
        }
    }
}
