/*
 * Adapts a MumbleClient to the MumbleClientHandle interface by forwarding every call and the
 * sessionID read straight to the wrapped client, with no state, checks or threading of its own.
 * Code that depends only on the interface can then be given a different handle in place of the
 * real client.
 */
package com.obberio.cq.data

import caldarix.MumbleClient

/**
 * Holds the client for its whole life, so every call on this handle reaches the same underlying
 * client.
 */
class RealMumbleClientHandle(
    private val client: MumbleClient,
) : MumbleClientHandle {
    override val sessionID: Long
        get() = client.getSessionID()

    override fun connect(host: String, port: Long, username: String, password: String) =
        client.connect(host, port, username, password)

    override fun setIdentityFile(path: String) = client.setIdentityFile(path)
    override fun disconnect() = client.disconnect()
    override fun sendVoiceFrame(frame: ByteArray) = client.sendVoiceFrame(frame)
    override fun setVoiceDebug(enabled: Boolean) = client.setVoiceDebug(enabled)
    override fun sendSelfMute(mute: Boolean) = client.sendSelfMute(mute)
    override fun sendSelfDeaf(deaf: Boolean) = client.sendSelfDeaf(deaf)
    override fun setVoiceTarget(target: Byte) = client.setVoiceTarget(target)
    override fun setPrivateTarget(sessionId: Long) = client.setPrivateTarget(sessionId)
    override fun sharePhoto(jpegBytes: ByteArray, target: Long) = client.sharePhoto(jpegBytes, target)
    override fun handleNetworkChange() = client.handleNetworkChange()
}
