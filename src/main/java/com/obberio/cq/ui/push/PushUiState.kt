/*
 * Push screen state, where notifications start enabled by default.
 */
package com.obberio.cq.ui.push

data class PushUiState(
    val isEnabled: Boolean = true,
)
