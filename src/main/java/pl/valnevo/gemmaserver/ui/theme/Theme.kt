/*
 * Builds the app's Material 3 theme. GemmaTheme picks a dark or light scheme by its flag, sets
 * primary, tertiary and error, and wraps content in MaterialTheme; success and danger are public
 * so screens can use them directly.
 */
package pl.valnevo.gemmaserver.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Good state: running, OK, GET. */
val success = Color(0xFF2E9E5B)

/** Bad state: error, warning. */
val danger = Color(0xFFD64545)

private val Teal = Color(0xFF26A6B8)
private val Amber = Color(0xFFE0A526)

@Composable
fun GemmaTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    val colors = if (darkTheme) {
        darkColorScheme(primary = Teal, tertiary = Amber, error = danger)
    } else {
        lightColorScheme(primary = Color(0xFF00788A), tertiary = Color(0xFF9A6B00), error = danger)
    }
    MaterialTheme(colorScheme = colors, content = content)
}
