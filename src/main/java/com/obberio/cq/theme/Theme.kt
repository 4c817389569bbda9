package com.obberio.cq.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val CqColors = lightColorScheme(
    primary = cqOrange,
    onPrimary = Color.Black,
    secondary = cqNavy,
    onSecondary = Color.White,
)

@Composable
fun CQTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = CqColors, content = content)
}
