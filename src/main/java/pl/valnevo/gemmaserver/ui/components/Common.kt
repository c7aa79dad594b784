/*
 * Shared Compose pieces for the screens: a tinted label, a bordered card and a Pro lock chip. Each
 * takes one colour from the caller or the Material theme and makes lighter tints of it with alpha,
 * so a single colour sets both the line or text and the fill.
 */
package pl.valnevo.gemmaserver.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Small coloured label, e.g. "GET" or "Active". */
@Composable
fun Badge(text: String, color: Color) {
    // The clip comes before the background so the 15% tint fills only the rounded shape, and the
    // padding comes last so it sits inside that tint.
    Text(
        text = text,
        color = color,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(color.copy(alpha = 0.15f))
            .padding(horizontal = 8.dp, vertical = 2.dp),
    )
}

/** Card with a thin border in [color]; children stack with 8 dp between rows. */
@Composable
fun GlowCard(color: Color = MaterialTheme.colorScheme.primary, content: @Composable ColumnScope.() -> Unit) {
    // One colour is used at two strengths: 50% alpha for the 1 dp border and 6% for the fill.
    Card(
        modifier = Modifier.fillMaxWidth(),
        border = BorderStroke(1.dp, color.copy(alpha = 0.5f)),
        colors = CardDefaults.cardColors(containerColor = color.copy(alpha = 0.06f)),
    ) {
        // The content runs in ColumnScope, so callers can put weight and alignment modifiers on
        // their rows.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

/** Stands in for a Pro-only control; a tap opens the paywall. */
@Composable
fun ProLock(onClick: () -> Unit) {
    // The icon has no content description because the PRO label already names the chip.
    AssistChip(
        onClick = onClick,
        label = { Text("PRO") },
        leadingIcon = { Icon(Icons.Filled.Lock, contentDescription = null, tint = MaterialTheme.colorScheme.tertiary) },
        colors = AssistChipDefaults.assistChipColors(labelColor = MaterialTheme.colorScheme.tertiary),
    )
}
