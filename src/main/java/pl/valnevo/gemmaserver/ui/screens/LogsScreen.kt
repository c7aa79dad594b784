/*
 * Shows the log entries held in UiState as a filterable list, newest first, and lets the user
 * share them as plain text. The chosen category lives only in this composable's remembered state,
 * so it resets to ALL when the screen leaves composition. The filter narrows the list on screen,
 * not the export.
 */
package pl.valnevo.gemmaserver.ui.screens

import android.content.Intent
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import pl.valnevo.gemmaserver.R
import pl.valnevo.gemmaserver.logs.LogCategory
import pl.valnevo.gemmaserver.ui.UiState
import pl.valnevo.gemmaserver.ui.components.Badge
import pl.valnevo.gemmaserver.ui.theme.danger

@Composable
fun LogsScreen(state: UiState) {
    val context = LocalContext.current
    // Starts at ALL, so every entry shows until a chip is picked.
    var filter by remember { mutableStateOf(LogCategory.ALL) }
    // The formatter is remembered so it is built once per composition and not on every row. Times
    // are shown in the device's default time zone.
    val time = remember { SimpleDateFormat("HH:mm:ss", Locale.ROOT) }
    // Newest first; the same filter rule as LogBus.snapshot.
    val entries = state.logs.filter { filter == LogCategory.ALL || it.category == filter }.asReversed()

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.logs_title), style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            // The export ignores the chosen filter, keeps the stored oldest-first order and writes
            // raw epoch millis, not the formatted time. FLAG_ACTIVITY_NEW_TASK lets the chooser
            // start even when the context is not an Activity.
            OutlinedButton(onClick = {
                // Shares every entry as text, one per line, in the form LogBus.exportText writes.
                val text = state.logs.joinToString("\n") { "${it.atMillis} [${it.category}] ${it.message}" }
                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }) { Text(stringResource(R.string.logs_export)) }
        }
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // ALL is one of the entries and gets a localized label. Every other chip shows the
            // enum name as it is.
            for (c in LogCategory.entries) {
                FilterChip(
                    selected = filter == c,
                    onClick = { filter = c },
                    label = { Text(if (c == LogCategory.ALL) stringResource(R.string.logs_filter_all) else c.name) },
                )
            }
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Rows have no stable key, so Compose tracks them by position as new entries arrive at
            // the top.
            items(entries) { e ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(time.format(Date(e.atMillis)), fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
                    // ERROR entries get the danger colour; every other category uses the primary
                    // colour.
                    Badge(e.category.name, if (e.category == LogCategory.ERROR) danger else MaterialTheme.colorScheme.primary)
                    Text(e.message, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
