/*
 * Keeps accessibility toggle state in a state flow. Each setter replaces the whole snapshot with a
 * copy that changes one field and keeps the other two.
 */
package com.obberio.cq.ui.accessibility

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AccessibilityViewModel : ViewModel() {
    private val _uiState = MutableStateFlow(AccessibilityUiState())
    /**
     * Only a read-only view is exposed, so the setters are the only writers and collectors see
     * each new copy.
     */
    val uiState: StateFlow<AccessibilityUiState> = _uiState

    fun setScreenReaderEnabled(enabled: Boolean) {
        _uiState.value = _uiState.value.copy(screenReaderEnabled = enabled)
    }

    fun setHighContrastEnabled(enabled: Boolean) {
        _uiState.value = _uiState.value.copy(highContrastEnabled = enabled)
    }

    fun setLargeTextEnabled(enabled: Boolean) {
        _uiState.value = _uiState.value.copy(largeTextEnabled = enabled)
    }
}
