/*
 * Keeps push state in a read-only StateFlow, and togglePushNotifications replaces it with a copy
 * carrying the new flag.
 */
package com.obberio.cq.ui.push

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class PushViewModel : ViewModel() {

    private val _uiState = MutableStateFlow(PushUiState())
    val uiState: StateFlow<PushUiState> = _uiState

    fun togglePushNotifications(enabled: Boolean) {
        _uiState.value = _uiState.value.copy(isEnabled = enabled)
    }
}
