/*
 * Compose building blocks for a server dashboard. Every card wraps its rows in AppCard, which
 * stretches a Material card to full width and stacks the caller's content in a padded column. The
 * composables hold no state and only render the values passed in. EndpointCard forwards its button
 * clicks to the caller through the onCopy and onShowQr lambdas. The device and last-request cards
 * show a dash when their data is null.
 */
package pl.valnevo.gemmaserver.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import pl.valnevo.gemmaserver.health.HealthSnapshot
import pl.valnevo.gemmaserver.metrics.MetricsSnapshot
import pl.valnevo.gemmaserver.ui.theme.danger
import pl.valnevo.gemmaserver.ui.theme.success

// --- Section label and status pill -------------------------------------------

@Composable
fun SectionLabel(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.labelLarge,
        modifier = Modifier.padding(top = 8.dp),
    )
}

/** Label + coloured dot, used for the server state. */
@Composable
fun StatusPill(label: String) {
    // Matching is exact and case-sensitive: "ONLINE" gets success and "ERROR" gets danger. Any
    // other label, such as "online" or "STOPPED", falls back to the theme's outline colour.
    val dotColor = when (label) {
        "ONLINE" -> success
        "ERROR" -> danger
        else -> MaterialTheme.colorScheme.outline
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Clipping before the background is what paints the 12dp dot as a circle rather than a
        // square.
        Box(Modifier.size(12.dp).clip(CircleShape).background(dotColor))
        Text(label, style = MaterialTheme.typography.titleMedium)
    }
}

// --- Shared card chrome --------------------------------------------------------

@Composable
fun AppCard(content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        // The caller's ColumnScope lambda goes straight into this Column, so each child lands 6dp
        // apart inside 16dp of padding.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
    }
}

// --- Server status -------------------------------------------------------------

@Composable
fun ServerStatusCard(model: String, port: Int, uptimeSeconds: Long, requestCount: Long) {
    AppCard {
        Text("Server", style = MaterialTheme.typography.titleSmall)
        Text("Model: $model")
        Text("Port: $port")
        // Total seconds are split into hours, minutes and seconds, and hours are not capped at 24.
        // For example, 90061 s becomes 25h, then 61 s remains, which gives 1m 1s.
        val h = uptimeSeconds / 3600
        val m = (uptimeSeconds % 3600) / 60
        val s = uptimeSeconds % 60
        Text("Uptime: ${h}h ${m}m ${s}s")
        Text("Requests: $requestCount")
    }
}

// --- Endpoint + copy + QR ------------------------------------------------------

@Composable
fun EndpointCard(url: String, onCopy: () -> Unit, onShowQr: () -> Unit) {
    AppCard {
        Text("API endpoint", style = MaterialTheme.typography.titleSmall)
        Text(url, fontFamily = FontFamily.Monospace)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onCopy) { Text("Copy") }
            OutlinedButton(onClick = onShowQr) { Text("Show QR") }
        }
    }
}

// --- Device health -------------------------------------------------------------

@Composable
fun DeviceHealthCard(health: HealthSnapshot?, tokensPerSecond: Double) {
    AppCard {
        Text("Device", style = MaterialTheme.typography.titleSmall)
        // A null snapshot replaces only the device rows with a dash; the tokens-per-second line
        // below still renders.
        if (health == null) {
            Text("—")
        } else {
            Text("RAM: ${health.ramUsedMb} / ${health.ramTotalMb} MB")
            Text("Battery: ${health.batteryPct}%  (${if (health.charging) "charging" else "on battery"})")
            // String.format uses the default locale, so the decimal separator can be a comma on
            // some devices; the line below has the same behaviour.
            Text("Battery temp: ${"%.1f".format(health.batteryTempC)}°C")
        }
        Text("Tokens/s: ${"%.1f".format(tokensPerSecond)}")
    }
}

// --- Last request --------------------------------------------------------------

@Composable
fun RequestMonitorCard(metrics: MetricsSnapshot?) {
    AppCard {
        Text("Last request", style = MaterialTheme.typography.titleSmall)
        // The safe calls turn a null snapshot and an empty recent list into the same null, so both
        // cases show the dash. Otherwise the card shows the list's final element.
        val last = metrics?.recent?.lastOrNull()
        if (last == null) {
            Text("—")
        } else {
            Text(
                "${last.endpoint}  ${last.status}  ${last.durationMillis}ms  ${last.tokens}tok",
                fontFamily = FontFamily.Monospace,
            )
        }
    }
}
