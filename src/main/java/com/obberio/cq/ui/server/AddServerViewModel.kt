/*
 * Saves a new server through the repository and reports the progress as a state flow that the
 * screen observes.
 */
package com.obberio.cq.ui.server

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obberio.cq.data.DataRepository
import com.obberio.cq.data.DefaultDataRepository
import com.obberio.cq.data.SavedServer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AddServerViewModel(
    private val dataRepository: DataRepository = DefaultDataRepository()
) : ViewModel() {

    private val _uiState = MutableStateFlow<AddServerUiState>(AddServerUiState.Idle)
    val uiState: StateFlow<AddServerUiState> = _uiState

    fun saveServer(name: String, host: String, port: Int, username: String, password: String) {
        // Set before the launch so the screen shows Loading at once, even before the coroutine
        // starts.
        _uiState.value = AddServerUiState.Loading
        viewModelScope.launch {
            try {
                val server = SavedServer(
                    name = name,
                    host = host,
                    port = port,
                    username = username,
                    password = password
                )
                dataRepository.addServer(server)
                // Reached only if addServer returns without throwing, and it carries the name that
                // was entered, not one read back from the repository.
                _uiState.value = AddServerUiState.Success(name)
            } catch (e: Exception) {
                // Any exception, including one from building SavedServer, becomes Error, and a
                // null message falls back to fixed text.
                _uiState.value = AddServerUiState.Error(e.message ?: "Failed to save server")
            }
        }
    }
}
