/*
 * Renders a scrollable welcome screen from a UiState snapshot and the recommended model. It shows
 * a device check built from state.displayHealth(), the recommended model with a ready badge when
 * it is installed, and a button that calls onDone. It holds no state of its own, and leaving the
 * screen is up to the caller through onDone.
 */
package pl.valnevo.gemmaserver.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import pl.valnevo.gemmaserver.R
import pl.valnevo.gemmaserver.model.DownloadableModel
import pl.valnevo.gemmaserver.ui.UiState
import pl.valnevo.gemmaserver.ui.components.Badge
import pl.valnevo.gemmaserver.ui.components.GlowCard
import pl.valnevo.gemmaserver.ui.theme.success

@Composable
fun OnboardingScreen(state: UiState, recommended: DownloadableModel, onDone: () -> Unit) {
    // Computed on every recomposition and may be null; the RAM and battery rows then show a dash
    // and no OK badge.
    val health = state.displayHealth()
    // Scrolling is applied after the safe-drawing insets, so on short screens the content scrolls
    // inside the insets, and the 24dp padding sits inside the scrolled area.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(8.dp))
        Box(
            Modifier
                .size(96.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center,
        ) {
            // Decorative only, so it has no content description.
            Icon(Icons.Filled.Dns, contentDescription = null, modifier = Modifier.size(48.dp), tint = MaterialTheme.colorScheme.primary)
        }
        Text("GemServ", style = MaterialTheme.typography.titleLarge)
        Text("by studio.example", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurface.copy(0.6f))
        Text(
            stringResource(R.string.onboarding_tagline),
            style = MaterialTheme.typography.headlineSmall,
            textAlign = TextAlign.Center,
        )
        Text(
            stringResource(R.string.onboarding_description),
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
        GlowCard {
            Text(stringResource(R.string.onboarding_device_check), style = MaterialTheme.typography.titleSmall)
            // Converts megabytes to gigabytes by dividing by 1024; with integer values the
            // remainder is dropped, so 7680 MB shows 7 GB and 3900 MB shows 3 GB.
            CheckRow("RAM", if (health == null) "—" else "${health.ramTotalMb / 1024} GB", health != null)
            // Fixed text with ok set to true, so this row always shows OK whatever the health data
            // says.
            CheckRow(stringResource(R.string.onboarding_ai_acceleration), "GPU (OpenCL)", true)
            CheckRow("Battery", if (health == null) "—" else "${health.batteryPct}%", health != null)
        }
        GlowCard {
            Text(stringResource(R.string.onboarding_recommended_model), style = MaterialTheme.typography.titleSmall)
            // The model counts as installed when any entry in state.models has the same id; this
            // check runs again on each recomposition.
            val installed = state.models.any { it.id == recommended.id }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(recommended.id, style = MaterialTheme.typography.bodyLarge)
                if (installed) Badge(stringResource(R.string.model_badge_ready), success)
            }
            // Turns bytes into decimal gigabytes as a Double, so 2_500_000_000 becomes 2.5;
            // rounding and units come from the string resource's format.
            Text(
                stringResource(R.string.onboarding_model_size, recommended.approxBytes / 1_000_000_000.0),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Text(
            stringResource(R.string.onboarding_next_step_hint),
            color = MaterialTheme.colorScheme.onSurface.copy(0.7f),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(4.dp))
        // The button simply passes the onDone callback through; the screen itself does nothing
        // when it is pressed.
        Button(onClick = onDone, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.onboarding_get_started)) }
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * Draws one label and value row, with an OK badge only when ok is true.
 */
@Composable
private fun CheckRow(label: String, value: String, ok: Boolean) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // The weight lets the label take all free width, which pushes the value and badge to the
        // row's right edge.
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Text(value, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.width(8.dp))
        // Without a badge, a missing OK is the only sign that a check failed or has no data.
        if (ok) Badge("OK", success)
    }
}
