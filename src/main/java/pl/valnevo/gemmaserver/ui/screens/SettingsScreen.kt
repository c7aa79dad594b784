/*
 * Renders the settings page as one scrolling column. Each control calls onSave with a function
 * that copies the settings it is given and changes a single field. The screen holds no settings of
 * its own: it reads state.settings and state.isPro on every recomposition, so a change shows only
 * after the caller stores it and passes new state back. For free users, Pro-only controls are
 * replaced by a ProLock or disabled, and taps on them go to onOpenPaywall. Text fields and sliders
 * keep local drafts and save only on a check tap or when a drag ends.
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
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import java.security.SecureRandom
import pl.valnevo.gemmaserver.R
import pl.valnevo.gemmaserver.engine.Backend
import pl.valnevo.gemmaserver.settings.AppSettings
import pl.valnevo.gemmaserver.settings.PerformanceProfile
import pl.valnevo.gemmaserver.ui.UiState
import pl.valnevo.gemmaserver.ui.components.GlowCard
import pl.valnevo.gemmaserver.ui.components.ProLock
import pl.valnevo.gemmaserver.ui.components.SectionLabel
import pl.valnevo.gemmaserver.ui.theme.success

/**
 * debugBuild decides whether the Developer Pro switch appears, and onDevProChanged receives its
 * new value. That switch is never locked, because its allowed flag keeps the default true.
 */
@Composable
fun SettingsScreen(
    state: UiState,
    onSave: ((AppSettings) -> AppSettings) -> Unit,
    onOpenPaywall: () -> Unit,
    debugBuild: Boolean,
    onDevProChanged: (Boolean) -> Unit,
) {
    // This is a snapshot for this composition. No write goes through it, because every lambda
    // copies the settings that onSave supplies instead.
    val s = state.settings
    val pro = state.isPro
    val clip = LocalClipboardManager.current

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.settings_title), style = MaterialTheme.typography.headlineSmall)

        GlowCard(color = MaterialTheme.colorScheme.tertiary) {
            Text(stringResource(R.string.settings_pro_title), style = MaterialTheme.typography.titleSmall)
            if (pro) {
                Text(stringResource(R.string.settings_pro_active), color = success)
            } else {
                Text(stringResource(R.string.settings_pro_desc), style = MaterialTheme.typography.bodySmall)
                Button(onClick = onOpenPaywall) { Text(stringResource(R.string.settings_pro_cta)) }
            }
            // An active trial wins over an expired one. When neither flag is set, no trial line is
            // shown.
            if (state.trial.active) Text(stringResource(R.string.trial_active, state.trial.daysRemaining))
            else if (state.trial.expired) Text(stringResource(R.string.trial_ended))
            // Developer override: only debuggable builds offer it.
            if (debugBuild) SwitchRow("Developer Pro", pro, onDevProChanged)
        }

        SectionLabel(stringResource(R.string.settings_server_section))
        // Invalid ports are dropped without feedback. "0", "70000" or an empty field fail the
        // toIntOrNull or 1..65535 check, so nothing is saved and the field keeps the typed text
        // with its check button still enabled.
        SavedField(stringResource(R.string.settings_port_label), s.port.toString(), number = true) { v ->
            v.toIntOrNull()?.takeIf { it in 1..65535 }?.let { port -> onSave { it.copy(port = port) } }
        }
        Text(stringResource(R.string.settings_backend_label), style = MaterialTheme.typography.bodyMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // There is one chip per Backend entry, in declaration order, and the selected chip is
            // the one equal to the stored backend. Backend choice is open to free users.
            for (b in Backend.entries) FilterChip(selected = s.backend == b, onClick = { onSave { it.copy(backend = b) } }, label = { Text(b.name) })
        }
        SwitchRow(stringResource(R.string.settings_auto_start), s.autoStartOnBoot, { on -> onSave { it.copy(autoStartOnBoot = on) } }, pro, onOpenPaywall)

        SectionLabel(stringResource(R.string.settings_protection_section))
        SwitchRow(stringResource(R.string.settings_require_token), s.requireToken, { on -> onSave { it.copy(requireToken = on) } }, pro, onOpenPaywall)
        Text(stringResource(R.string.settings_api_token_label), style = MaterialTheme.typography.bodyMedium)
        Text(s.apiKey.ifEmpty { "—" }, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each tap replaces the key with a fresh 32-digit hex token from newToken, with no
            // confirmation, so the previous key is overwritten once the caller saves.
            OutlinedButton(onClick = { onSave { it.copy(apiKey = newToken()) } }) { Text(stringResource(R.string.settings_generate_token)) }
            // Copies the key from this composition's snapshot. The button is disabled while the
            // key is empty, so an empty string never reaches the clipboard.
            OutlinedButton(onClick = { clip.setText(AnnotatedString(s.apiKey)) }, enabled = s.apiKey.isNotEmpty()) {
                Text(stringResource(R.string.settings_copy_token))
            }
        }
        // Thermal cutoff moves in whole steps from 35 to 60, and battery cutoff from 0 to 50.
        // CutoffSlider saves only when a drag ends.
        CutoffSlider(stringResource(R.string.settings_thermal_cutoff_label), s.thermalCutoffC, 35..60) { v -> onSave { it.copy(thermalCutoffC = v) } }
        CutoffSlider(stringResource(R.string.settings_battery_cutoff_label), s.batteryCutoffPct, 0..50) { v -> onSave { it.copy(batteryCutoffPct = v) } }

        SectionLabel(stringResource(R.string.settings_performance_section))
        Text(stringResource(R.string.settings_profile_label), style = MaterialTheme.typography.bodyMedium)
        // The when below has no else branch, so adding a PerformanceProfile entry fails to compile
        // until it gets a label here.
        for (p in PerformanceProfile.entries) {
            val label = stringResource(
                when (p) {
                    PerformanceProfile.POWER_SAVE -> R.string.profile_power_save
                    PerformanceProfile.BALANCED -> R.string.profile_balanced
                    PerformanceProfile.MAX -> R.string.profile_max
                    PerformanceProfile.EXTENDED -> R.string.profile_extended
                },
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // MAX and EXTENDED are Pro-only. For free users their chips are disabled and a
                // ProLock beside each opens the paywall, while POWER_SAVE and BALANCED stay
                // selectable.
                FilterChip(selected = s.profile == p, onClick = { onSave { it.copy(profile = p) } }, label = { Text(label) },
                    enabled = pro || (p != PerformanceProfile.MAX && p != PerformanceProfile.EXTENDED))
                if (!pro && (p == PerformanceProfile.MAX || p == PerformanceProfile.EXTENDED)) ProLock(onClick = onOpenPaywall)
            }
        }

        SectionLabel(stringResource(R.string.settings_appearance_section))
        SwitchRow(stringResource(R.string.settings_keep_screen), s.keepScreenOn, { on -> onSave { it.copy(keepScreenOn = on) } }, pro, onOpenPaywall)
        SwitchRow(stringResource(R.string.settings_dark_theme), s.darkTheme, { on -> onSave { it.copy(darkTheme = on) } })

        SectionLabel(stringResource(R.string.settings_camera_section))
        Text(stringResource(R.string.settings_camera_desc), style = MaterialTheme.typography.bodySmall)
        SwitchRow(stringResource(R.string.settings_camera_enable), s.cameraApiEnabled, { on -> onSave { it.copy(cameraApiEnabled = on) } }, pro, onOpenPaywall)

        SectionLabel(stringResource(R.string.settings_mqtt_section))
        Text(stringResource(R.string.settings_mqtt_desc), style = MaterialTheme.typography.bodySmall)
        SwitchRow(stringResource(R.string.settings_mqtt_enable), s.mqttEnabled, { on -> onSave { it.copy(mqttEnabled = on) } }, pro, onOpenPaywall)
        // The broker fields appear only for Pro users; free users see just the locked enable
        // switch.
        if (pro) {
            // Host and base topic are trimmed before saving, while user and password are saved
            // exactly as typed. The port gets the same 1..65535 check as the server port.
            SavedField(stringResource(R.string.settings_mqtt_host), s.mqttHost) { v -> onSave { it.copy(mqttHost = v.trim()) } }
            SavedField(stringResource(R.string.settings_mqtt_port), s.mqttPort.toString(), number = true) { v ->
                v.toIntOrNull()?.takeIf { it in 1..65535 }?.let { port -> onSave { it.copy(mqttPort = port) } }
            }
            SavedField(stringResource(R.string.settings_mqtt_user), s.mqttUser) { v -> onSave { it.copy(mqttUser = v) } }
            SavedField(stringResource(R.string.settings_mqtt_pass), s.mqttPass, secret = true) { v -> onSave { it.copy(mqttPass = v) } }
            SavedField(stringResource(R.string.settings_mqtt_prefix), s.mqttBaseTopic) { v -> onSave { it.copy(mqttBaseTopic = v.trim()) } }
        }
    }
}

/** 32 random hex digits. */
private fun newToken(): String = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

/** A switch, or a Pro lock in its place when [allowed] is false. */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit, allowed: Boolean = true, onLocked: () -> Unit = {}) {
    // weight(1f) lets the label take all spare width, which pushes the switch or lock to the end
    // of the row.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        // When not allowed, the current value is not shown at all. Only the lock appears, and its
        // taps go to onLocked, which does nothing by default.
        if (allowed) Switch(checked = checked, onCheckedChange = onChange) else ProLock(onClick = onLocked)
    }
}

/** A text field whose value is saved with its check button, not on every key. */
@Composable
private fun SavedField(label: String, value: String, number: Boolean = false, secret: Boolean = false, onSave: (String) -> Unit) {
    // The draft is keyed on value. When the stored value changes, for example after a save comes
    // back as new state, the draft resets to it and any unsaved typing is discarded.
    var text by remember(value) { mutableStateOf(value) }
    OutlinedTextField(
        value = text,
        onValueChange = { text = if (number) it.filter(Char::isDigit) else it },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        trailingIcon = { IconButton(onClick = { onSave(text) }, enabled = text != value) { Icon(Icons.Filled.Check, label) } },
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * A whole-number slider that shows its live value while dragging and reports it once, when the
 * drag ends, as an Int. Its thumb resets whenever the stored value changes.
 */
@Composable
private fun CutoffSlider(label: String, value: Int, range: IntRange, onSave: (Int) -> Unit) {
    var v by remember(value) { mutableFloatStateOf(value.toFloat()) }
    Column {
        Text("$label: ${v.toInt()}", style = MaterialTheme.typography.bodyMedium)
        Slider(
            value = v,
            onValueChange = { v = it },
            onValueChangeFinished = { onSave(v.toInt()) },
            valueRange = range.first.toFloat()..range.last.toFloat(),
            steps = range.last - range.first - 1,
        )
    }
}
