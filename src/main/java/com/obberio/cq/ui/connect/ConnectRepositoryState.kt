/*
 * Groups connection status, channel and user lists, and mic and speaker mute flags into one
 * read-only value.
 */
package com.obberio.cq.ui.connect

import com.obberio.cq.data.MumbleChannel
import com.obberio.cq.data.MumbleConnectionState
import com.obberio.cq.data.MumbleUser

/**
 * As a data class, snapshots with equal fields compare equal, and copy() changes individual
 * fields.
 */
internal data class ConnectRepositoryState(
    val connectionState: MumbleConnectionState,
    val channels: List<MumbleChannel>,
    val users: List<MumbleUser>,
    val isMicMuted: Boolean,
    val isSpeakerMuted: Boolean,
)
