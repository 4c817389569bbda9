/*
 * Immutable voice screen snapshot that starts disconnected with the voice debug flag off.
 */
package com.obberio.cq.ui.voice

import com.obberio.cq.data.MumbleConnectionState

data class VoiceUiState(
    val isConnected: Boolean = false,
    val voiceDebugEnabled: Boolean = false,
    val connectionState: MumbleConnectionState = MumbleConnectionState.Disconnected
)
