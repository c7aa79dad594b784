/*
 * Renders a scrollable API panel from one UiState snapshot: the server base address, switches for
 * the two compatibility layers, a fixed endpoint list, copyable curl and rest_command snippets,
 * and a test prompt box. It keeps no server logic. Each switch and the send button only pass
 * values out through the callbacks, so the switches show a new setting only after the caller
 * supplies a new state. The one local state is the test prompt text. The private ApiToggleRow and
 * EndpointRow draw the repeated rows.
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
import androidx.compose.material.icons.filled.Code
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import pl.valnevo.gemmaserver.R
import pl.valnevo.gemmaserver.ui.UiState
import pl.valnevo.gemmaserver.ui.components.Badge
import pl.valnevo.gemmaserver.ui.components.GlowCard
import pl.valnevo.gemmaserver.ui.components.ProLock
import pl.valnevo.gemmaserver.ui.theme.success

@Composable
fun ApiScreen(
    state: UiState,
    onToggleOpenAi: (Boolean) -> Unit,
    onToggleOllama: (Boolean) -> Unit,
    onSendTest: (String) -> Unit,
    onUpgrade: () -> Unit
) {
    // The clipboard is read once per composition and shared by all three copy buttons below.
    val clip = LocalClipboardManager.current
    // With no LAN address, a placeholder host plus the configured port is shown, and that literal
    // text is what every copy button below puts on the clipboard, before its endpoint path.
    val base = state.lanUrl() ?: "http://<wifi>:${state.settings.port}"
    // The prompt survives recomposition but not leaving the composition or a configuration change,
    // because remember is used rather than rememberSaveable. It resets to this default sentence
    // then.
    val testPrompt = remember { mutableStateOf("Write one sentence about local AI.") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(Icons.Filled.Code, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Text(text = "API", style = MaterialTheme.typography.headlineSmall)
        }

        GlowCard {
            Text(
                text = stringResource(R.string.api_address_label),
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
            )
            Text(text = base, color = MaterialTheme.colorScheme.primary, fontFamily = FontFamily.Monospace)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(onClick = { clip.setText(AnnotatedString("$base/v1/chat/completions")) }, modifier = Modifier.weight(1f)) { Text("/v1/chat/completions") }
                OutlinedButton(onClick = { clip.setText(AnnotatedString("$base/api/chat")) }, modifier = Modifier.weight(1f)) { Text("/api/chat") }
            }
        }

        GlowCard {
            Text(text = stringResource(R.string.api_compatibility_title), style = MaterialTheme.typography.titleSmall)
            ApiToggleRow("OpenAI API", stringResource(R.string.api_openai_compat), state.settings.openAiEnabled, onToggleOpenAi)
            // For non-Pro users, ProLock replaces the switch, so onToggleOllama cannot be reached
            // from here and a tap calls onUpgrade instead. The OpenAI row uses the defaults, so it
            // always shows a working switch.
            ApiToggleRow("Ollama API", stringResource(R.string.api_ollama_compat), state.settings.ollamaEnabled, onToggleOllama, locked = !state.isPro, onProLockClick = onUpgrade)
        }

        GlowCard {
            // This list is static text and stays the same when either compatibility switch is
            // turned off.
            EndpointRow("GET", "/health", "Health")
            EndpointRow("GET", "/v1/models", "OpenAI")
            EndpointRow("POST", "/v1/chat/completions", "OpenAI")
            EndpointRow("GET", "/api/tags", "Ollama")
            EndpointRow("POST", "/api/chat", "Ollama")
        }

        GlowCard {
            Text(text = stringResource(R.string.api_curl_title), style = MaterialTheme.typography.titleSmall)
            // "\\\n" gives a backslash followed by a real newline, a shell line continuation. The
            // JSON body sits in single quotes so its double quotes reach curl unchanged. The text
            // shown and the text copied are the same string.
            val curl = "curl $base/v1/chat/completions \\\n  -d '{\"messages\":[{\"role\":\"user\",\"content\":\"Hi\"}]}'"
            Text(text = curl, style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace)
            OutlinedButton(onClick = { clip.setText(AnnotatedString(curl)) }) { Text(stringResource(R.string.api_copy)) }
        }

        GlowCard {
            Text(text = stringResource(R.string.api_test_title), style = MaterialTheme.typography.titleSmall)
            OutlinedTextField(
                value = testPrompt.value,
                onValueChange = { testPrompt.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Prompt") }
            )
            // The button is disabled while the server is not running. It sends the prompt as
            // currently typed, and any answer comes back only through state.testReply.
            Button(onClick = { onSendTest(testPrompt.value) }, enabled = state.serverRunning) {
                Text(stringResource(R.string.api_test_send))
            }
            // An empty reply renders nothing, so no blank box appears before the first test.
            if (state.testReply.isNotEmpty()) {
                Text(text = state.testReply, style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace)
            }
        }

        GlowCard {
            Text(text = stringResource(R.string.api_ha_title), style = MaterialTheme.typography.titleSmall)
            // Only $base is interpolated by Kotlin. The "{{ text }}" placeholder has no dollar
            // sign, so it stays literal in the copied YAML.
            val rest = "rest_command:\n  gemma_prompt:\n    url: \"$base/v1/chat/completions\"\n    method: POST\n    content_type: \"application/json\"\n    payload: '{\"messages\":[{\"role\":\"user\",\"content\":\"{{ text }}\"}]}'"
            Text(text = rest, style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace)
            OutlinedButton(onClick = { clip.setText(AnnotatedString(rest)) }) { Text(stringResource(R.string.api_copy)) }
        }
    }
}

/**
 * Draws a label column that takes the free width and a trailing control. When locked is true, the
 * lock is shown and enabled is ignored. Otherwise the Switch is controlled: it shows enabled and
 * hands the requested value to onToggle without flipping itself, so it moves only when the caller
 * changes the state.
 */
@Composable
private fun ApiToggleRow(
    title: String,
    subtitle: String,
    enabled: Boolean,
    onToggle: (Boolean) -> Unit,
    locked: Boolean = false,
    onProLockClick: () -> Unit = {}
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyMedium)
            Text(subtitle, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
        }
        if (locked) {
            ProLock(onClick = onProLockClick)
        } else {
            Switch(checked = enabled, onCheckedChange = onToggle)
        }
    }
}

/**
 * Draws one endpoint line as a method badge beside the monospaced path and a faded description.
 */
@Composable
private fun EndpointRow(method: String, path: String, desc: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only the exact string "GET" gets the success colour. POST and any other method fall back
        // to the primary colour.
        Badge(method, if (method == "GET") success else MaterialTheme.colorScheme.primary)
        Column(Modifier.weight(1f)) {
            Text(path, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
            Text(desc, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
        }
    }
}
