/*
 * Declares a voice client's operations: connect, disconnect and network-change handling, voice
 * frames to a byte target or private session, self mute and deafen, photo sharing and session ID.
 */
package com.obberio.cq.data

interface MumbleClientHandle {
    fun connect(host: String, port: Long, username: String, password: String)
    fun disconnect()
    fun handleNetworkChange()
    fun sendVoiceFrame(frame: ByteArray)
    fun setVoiceTarget(target: Byte)
    fun setPrivateTarget(sessionId: Long)
    fun setVoiceDebug(enabled: Boolean)
    fun setIdentityFile(path: String)
    val sessionID: Long
    fun sharePhoto(jpegBytes: ByteArray, target: Long)
    fun sendSelfMute(mute: Boolean)
    fun sendSelfDeaf(deaf: Boolean)
}
