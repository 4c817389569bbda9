/*
 * Mirrors SettingsRepository's push-to-talk mode as a StateFlow and saves changes in
 * viewModelScope, so a pending write is cancelled when the ViewModel is cleared.
 */
package com.obberio.cq.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obberio.cq.data.SettingsRepository
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class SettingsViewModel : ViewModel() {
    val pttMode: StateFlow<String> = SettingsRepository.pttMode
    fun setPttMode(mode: String) {
        viewModelScope.launch { SettingsRepository.setPttMode(mode) }
    }
}
