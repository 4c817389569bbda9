/*
 * Models the server list screen: loading, the loaded servers, or a failure message.
 */
package com.obberio.cq.ui.server

import com.obberio.cq.data.SavedServer

sealed interface ServerListUiState {
    object Loading : ServerListUiState
    data class Success(val servers: List<SavedServer>) : ServerListUiState
    data class Error(val message: String) : ServerListUiState
}
