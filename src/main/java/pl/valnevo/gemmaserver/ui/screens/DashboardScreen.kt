/*
 * Draws the main server screen from one UiState snapshot and sends taps back through onStart,
 * onStop and onOpenPaywall. Its only state of its own is the QR dialog flag. Settings go through
 * Entitlements.clamp with the Pro flag first, and every later settings read on the screen uses
 * that clamped copy. The column runs from status and warnings, through the start or stop button
 * and the status, endpoint, health and request cards, to the trial prompt. The QR dialog is drawn
 * after the column, so it sits over it.
 */
package pl.valnevo.gemmaserver.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import pl.valnevo.gemmaserver.R
import pl.valnevo.gemmaserver.billing.Entitlements
import pl.valnevo.gemmaserver.engine.EngineState
import pl.valnevo.gemmaserver.qr.QrEncoder
import pl.valnevo.gemmaserver.safety.GuardDecision
import pl.valnevo.gemmaserver.ui.UiState
import pl.valnevo.gemmaserver.ui.components.DeviceHealthCard
import pl.valnevo.gemmaserver.ui.components.EndpointCard
import pl.valnevo.gemmaserver.ui.components.GlowCard
import pl.valnevo.gemmaserver.ui.components.RequestMonitorCard
import pl.valnevo.gemmaserver.ui.components.ServerStatusCard
import pl.valnevo.gemmaserver.ui.components.StatusPill
import pl.valnevo.gemmaserver.ui.theme.danger

@Composable
fun DashboardScreen(state: UiState, onStart: () -> Unit, onStop: () -> Unit, onOpenPaywall: () -> Unit) {
    val clip = LocalClipboardManager.current
    val settings = Entitlements.clamp(state.settings, state.isPro)
    // The loaded engine's model wins. Otherwise selectedModel() is used, which falls back to the
    // first model in the list. The id is null only when nothing is loaded and the list is empty.
    val model = (state.engineState as? EngineState.Loaded)?.model?.id ?: state.selectedModel()?.id
    val url = state.lanUrl()
    var showQr by remember { mutableStateOf(false) }

    // The screen stays on while the server runs, if the setting (a Pro one) asks for it.
    val view = LocalView.current
    val keepOn = settings.keepScreenOn && state.serverRunning
    // The effect is keyed on keepOn. Each change disposes the old effect, which clears the flag,
    // and then sets the new value. Leaving the screen always clears the flag.
    DisposableEffect(keepOn) {
        view.keepScreenOn = keepOn
        onDispose { view.keepScreenOn = false }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        StatusPill(state.statusLabel())

        // Only a reason equal to the STOP_THERMAL name gets the thermal text. Any other non-null
        // reason shows the battery text.
        state.stopReason?.let { reason ->
            Warning(stringResource(if (reason == GuardDecision.STOP_THERMAL.name) R.string.stop_reason_thermal else R.string.stop_reason_battery))
        }
        state.engineErrorMessage()?.let { Warning(stringResource(R.string.dashboard_error_bad_model, it)) }
        // The open-server warning shows when the token is not required, or when it is required but
        // the key is empty.
        if (state.serverRunning && !(settings.requireToken && settings.apiKey.isNotEmpty())) {
            Warning(stringResource(R.string.dashboard_warning_open))
        }

        if (state.serverRunning) {
            Button(onClick = onStop, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = danger)) {
                Text(stringResource(R.string.dashboard_stop_server))
            }
        } else {
            // Start needs a model id and is disabled while a load is in progress, so it cannot be
            // tapped twice during loading.
            Button(onClick = onStart, modifier = Modifier.fillMaxWidth(), enabled = model != null && state.engineState !is EngineState.Loading) {
                Text(stringResource(R.string.dashboard_start_server))
            }
        }

        // Shows "—" when there is no model id, and zero uptime and requests until metrics exist.
        ServerStatusCard(model ?: "—", settings.port, state.metrics?.uptimeSeconds ?: 0, state.metrics?.totalRequests ?: 0)
        // The url is null until an IPv4 address is known. Until then, a Wi-Fi hint replaces the
        // copy and QR card.
        if (url != null) {
            EndpointCard(url, onCopy = { clip.setText(AnnotatedString(url)) }, onShowQr = { showQr = true })
        } else {
            Text(stringResource(R.string.dashboard_connect_wifi), color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f))
        }
        DeviceHealthCard(state.displayHealth(), state.metrics?.lastTokensPerSecond ?: 0.0)
        RequestMonitorCard(state.metrics)

        // Pro and trial prompts: the days left while the trial runs, an upgrade card once it ended.
        if (state.trial.active) {
            Text(stringResource(R.string.trial_active, state.trial.daysRemaining), color = MaterialTheme.colorScheme.tertiary)
        } else if (state.trial.expired && !state.isPro) {
            GlowCard(color = MaterialTheme.colorScheme.tertiary) {
                Text(stringResource(R.string.trial_ended_title), style = MaterialTheme.typography.titleSmall)
                Text(stringResource(R.string.trial_ended_body), style = MaterialTheme.typography.bodySmall)
                Button(onClick = onOpenPaywall) { Text(stringResource(R.string.settings_pro_cta)) }
            }
        }
    }

    // If the url becomes null, the dialog disappears but showQr stays true, so the dialog comes
    // back once an address returns.
    if (showQr && url != null) {
        // size 1: one cell per module, scaled to the canvas below.
        val matrix = remember(url, settings.apiKey, model) {
            // The API key goes into the payload only when a token is required; otherwise an empty
            // string is sent. A missing model becomes an empty string as well.
            QrEncoder.matrix(QrEncoder.configPayload(url, if (settings.requireToken) settings.apiKey else "", model.orEmpty()), size = 1)
        }
        AlertDialog(
            onDismissRequest = { showQr = false },
            title = { Text(stringResource(R.string.dashboard_qr_dialog_title)) },
            text = {
                Canvas(Modifier.size(240.dp)) {
                    // Each module gets an equal square cell. For example, a 240 dp canvas and a
                    // 30-row matrix give 8 dp cells. The matrix row count is used for both axes.
                    val cell = size.minDimension / matrix.size
                    // The white fill is drawn first, so every cell left unset stays white under
                    // the black squares.
                    drawRect(Color.White)
                    for (y in matrix.indices) for (x in matrix[y].indices) {
                        if (matrix[y][x]) drawRect(Color.Black, Offset(x * cell, y * cell), Size(cell, cell))
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showQr = false }) { Text(stringResource(R.string.dashboard_qr_dialog_close)) } },
        )
    }
}

/**
 * A red warning row used for stop reasons, engine errors and the open-server notice. The icon has
 * no description because the text carries the message.
 */
@Composable
private fun Warning(text: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Icon(Icons.Filled.Warning, contentDescription = null, tint = danger)
        Text(text, color = danger, style = MaterialTheme.typography.bodyMedium)
    }
}
