/*
 * Loads the saved servers from the repository when created and on each refresh, and exposes the
 * result as a state flow.
 */
package com.obberio.cq.ui.server

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obberio.cq.data.DefaultDataRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ServerListViewModel(
    private val dataRepository: DefaultDataRepository = DefaultDataRepository()
) : ViewModel() {

    private val _uiState = MutableStateFlow<ServerListUiState>(ServerListUiState.Loading)
    val uiState: StateFlow<ServerListUiState> = _uiState

    init {
        // Starts the first load, so observers see Loading until it finishes.
        loadServers()
    }

    private fun loadServers() {
        viewModelScope.launch {
            try {
                val servers = dataRepository.getServers()
                _uiState.value = ServerListUiState.Success(servers)
            } catch (e: Exception) {
                // Any exception becomes Error, and a null message falls back to fixed text.
                _uiState.value = ServerListUiState.Error(e.message ?: "Failed to load servers")
            }
        }
    }

    fun refreshServers() {
        // Does not reset to Loading, so the earlier list or error stays until the new load ends.
        loadServers()
    }
}
