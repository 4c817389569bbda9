/*
 * Models the four add-server screen states: idle, saving, saved by name, or failed.
 */
package com.obberio.cq.ui.server

sealed interface AddServerUiState {
    object Idle : AddServerUiState
    object Loading : AddServerUiState
    data class Success(val serverName: String) : AddServerUiState
    data class Error(val message: String) : AddServerUiState
}
