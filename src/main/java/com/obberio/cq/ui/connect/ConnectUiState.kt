/*
 * Holds one snapshot of the connect screen: connection status, channel and user lists, mute flags
 * and session ids, with getters that resolve those ids against users.
 */
package com.obberio.cq.ui.connect

import com.obberio.cq.data.MumbleChannel
import com.obberio.cq.data.MumbleConnectionState
import com.obberio.cq.data.MumbleUser

data class ConnectUiState(
    val connectionState: MumbleConnectionState = MumbleConnectionState.Disconnected,
    val channels: List<MumbleChannel> = emptyList(),
    val users: List<MumbleUser> = emptyList(),
    val serverName: String = "",
    val errorMessages: List<String> = emptyList(),
    val echoTestSelected: Boolean = false,
    val isMicMuted: Boolean = false,
    val isSpeakerMuted: Boolean = false,
    val talkingSessionId: Long? = null,
    val privateTargetSessionId: Long? = null,
    val mySessionId: Long? = null
) {
    /**
     * Recomputed on every access by a linear search of users; null when no id is set or no user
     * has that session id.
     */
    val talkingUser: MumbleUser?
        get() = talkingSessionId?.let { sid -> users.firstOrNull { it.sessionId == sid } }

    val privateTargetUser: MumbleUser?
        get() = privateTargetSessionId?.let { sid -> users.firstOrNull { it.sessionId == sid } }

    /**
     * Null when mySessionId is null or unmatched; for example, mySessionId 7 and a user with
     * sessionId 7 in channelId 3 give 3.
     */
    val myChannelId: Long?
        get() = mySessionId?.let { sid -> users.firstOrNull { it.sessionId == sid }?.channelId }
}
