package ru.lansalia.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * Wraps the whole app in MaterialTheme. Every screen sets its own colours and the Onest font, so
 * the Material defaults are left as they are.
 */
@Composable
fun LansaLiaTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
