/*
 * Immutable snapshot of three accessibility toggles, all off by default.
 */
package com.obberio.cq.ui.accessibility

data class AccessibilityUiState(
    val screenReaderEnabled: Boolean = false,
    val highContrastEnabled: Boolean = false,
    val largeTextEnabled: Boolean = false,
)
