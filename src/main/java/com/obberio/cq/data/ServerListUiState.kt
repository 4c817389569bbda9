package com.obberio.cq.data

/**
 * Server list screen states: loading, a list of servers, or an error message.
 */
sealed interface ServerListUiState {
    object Loading : ServerListUiState
    data class Success(val servers: List<SavedServer>) : ServerListUiState
    data class Error(val message: String) : ServerListUiState
}
