/*
 * Renders a scrollable upgrade screen: a header with a close button, a subtitle, a highlighted
 * card of seven benefits, then a footer that depends on purchase and trial status. PaywallScreen
 * reads only isPro, trial (active, expired, daysRemaining) and proPrice from UiState. It passes
 * every user action to the three callbacks without handling any itself. Benefit draws one
 * checkmarked line and is used only inside the card.
 */
package pl.valnevo.gemmaserver.ui.screens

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
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import pl.valnevo.gemmaserver.R
import pl.valnevo.gemmaserver.ui.UiState
import pl.valnevo.gemmaserver.ui.components.GlowCard
import pl.valnevo.gemmaserver.ui.theme.success

@Composable
fun PaywallScreen(state: UiState, onBuy: () -> Unit, onRestore: () -> Unit, onClose: () -> Unit) {
    // verticalScroll comes before padding, so the 20dp inset belongs to the scrolled content and
    // moves with it.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Icon(Icons.Filled.WorkspacePremium, null, Modifier.size(32.dp), tint = MaterialTheme.colorScheme.tertiary)
            // weight(1f) gives the title all leftover width, which pushes the close button to the
            // row's end edge.
            Text(stringResource(R.string.paywall_title), modifier = Modifier.weight(1f), style = MaterialTheme.typography.headlineMedium)
            IconButton(onClose) { Icon(Icons.Filled.Close, stringResource(R.string.paywall_close)) }
        }
        Text(stringResource(R.string.paywall_subtitle), color = MaterialTheme.colorScheme.onSurface.copy(0.7f), style = MaterialTheme.typography.bodyMedium)
        GlowCard(color = MaterialTheme.colorScheme.tertiary) {
            Benefit(stringResource(R.string.paywall_benefit_ollama)); Benefit(stringResource(R.string.paywall_benefit_models))
            Benefit(stringResource(R.string.paywall_benefit_max)); Benefit(stringResource(R.string.paywall_benefit_auth))
            Benefit(stringResource(R.string.paywall_benefit_camera)); Benefit(stringResource(R.string.paywall_benefit_mqtt))
            Benefit(stringResource(R.string.paywall_benefit_autostart))
        }
        // Purchase controls are hidden only for a paid user with no running trial. With isPro true
        // and trial.active true, the else branch still shows the trial line and the buy and
        // restore buttons.
        if (state.isPro && !state.trial.active) {
            Text(stringResource(R.string.paywall_already_pro), color = success,
                style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        } else {
            // An active trial outranks an expired one. When neither flag is set, no status line
            // appears above the buy button.
            if (state.trial.active) Text(stringResource(R.string.trial_active, state.trial.daysRemaining),
                color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
            else if (state.trial.expired) Text(stringResource(R.string.trial_ended),
                color = MaterialTheme.colorScheme.onSurface.copy(0.7f), style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
            Button(onClick = onBuy, modifier = Modifier.fillMaxWidth()) {
                // A non-null proPrice is formatted into the priced label, and null falls back to
                // the plain label. The button stays enabled in both cases.
                Text(state.proPrice?.let { stringResource(R.string.paywall_buy_price, it) }
                    ?: stringResource(R.string.paywall_buy))
            }
            // This hint is tied to the same null check as the button label, so it appears exactly
            // when the generic label is shown.
            if (state.proPrice == null) Text(stringResource(R.string.paywall_price_unavailable),
                color = MaterialTheme.colorScheme.onSurface.copy(0.6f), style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
            // Restore is shown wherever buy is, so a user who already paid can recover access from
            // this screen.
            OutlinedButton(onClick = onRestore, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.paywall_restore)) }
        }
    }
}

/**
 * The check icon has a null content description, so accessibility services read only the benefit
 * text.
 */
@Composable
private fun Benefit(text: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Icon(Icons.Filled.Check, null, Modifier.size(20.dp), tint = success)
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}
