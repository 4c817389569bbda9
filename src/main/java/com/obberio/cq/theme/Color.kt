package com.obberio.cq.theme

import androidx.compose.ui.graphics.Color

/** The app's accent: selected tabs, primary buttons. */
val cqOrange = Color(0xFFFF8C1A)
val cqNavy = Color(0xFF1B2A3A)
