package com.obberio.cq.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One connected user as reported by the server. */
@Serializable
data class MumbleUser(
    @SerialName("Session") val sessionId: Long,
    @SerialName("Name") val name: String,
    @SerialName("ChannelID") val channelId: Long,
    // Server-enforced mute/deafen flags.
    @SerialName("Mute") val mute: Boolean = false,
    @SerialName("Deaf") val deaf: Boolean = false,
    // Self-set flags: this user chose to mute/deafen themselves.
    @SerialName("SelfMute") val selfMute: Boolean = false,
    @SerialName("SelfDeaf") val selfDeaf: Boolean = false,
)
