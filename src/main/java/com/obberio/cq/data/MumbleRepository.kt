package com.obberio.cq.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Implementers supply toggleTransmitting and the pttMode/isTransmitting properties. The default
 * PTT press and release handlers below are built on those.
 */
interface MumbleRepository {
    val connectionState: StateFlow<MumbleConnectionState>
    val channels: StateFlow<List<MumbleChannel>>
    val users: StateFlow<List<MumbleUser>>

    /** True while the local user is transmitting. */
    var isTransmitting: Boolean

    /** Session id of the user whose voice is currently playing. */
    val talkingSessionId: StateFlow<Long?>

    /** Connected controls: true ⇒ self-mute. */
    val isMicMuted: StateFlow<Boolean>

    /** Connected controls: true ⇒ self-deaf. */
    val isSpeakerMuted: StateFlow<Boolean>

    /** One-shot human-readable error messages. */
    val errorMessages: Flow<String>

    /** One-shot roster events ("X joined Comms Center"). */
    val rosterEvents: Flow<String>

    /** One-shot event when a shared photo URL arrives. */
    val photoSharedEvents: Flow<PhotoSharedEvent>

    /**
     * Selected PTT mode: "press" or "toggle".
     */
    var pttMode: String

    /** This connection's own session id. */
    val mySessionId: StateFlow<Long?>

    /** Selected private-message target's session id. */
    val privateTargetSessionId: StateFlow<Long?>

    /** Selected Test-Echo target on/off. */
    val echoTestSelected: StateFlow<Boolean>

    /** Display name of the connected server. */
    val activeServerName: StateFlow<String?>

    /** Connect (or reconnect, or switch server) to the given host:port with username + password. */
    suspend fun connect(host: String, port: Int, username: String, password: String, serverName: String)

    /**
     * Presses the centered PTT button. Behaves per the selected PTT mode:
     *  - "press": transmit begins now; ends on release.
     *  - "toggle": flips the transmitting state (press once to start, tap again to stop).
     */
    fun onPttButtonPressed() {
        // Any pttMode other than "toggle", including an unrecognised string, behaves as "press".
        if (pttMode == "toggle") {
            toggleTransmitting()
        } else {
            // Repeated presses just keep this true. Presses are not counted, so a single release
            // ends the transmit.
            isTransmitting = true
        }
    }

    /**
     * Releases the centered PTT button. In "press" mode this ends the transmit. In "toggle"
     * mode the release is ignored (transmit persists until the next tap).
     */
    fun onPttButtonReleased() {
        // Must test the same condition as the press handler. Otherwise a toggle-mode release would
        // cut the transmit the tap just started. A release with no prior press still sets false.
        if (pttMode != "toggle") {
            isTransmitting = false
        }
    }

    /** Toggles the transmitting state. */
    fun toggleTransmitting()

    /** Connected controls: set self-mute. */
    fun setMicMuted(muted: Boolean)

    /** Connected controls: set self-deaf. */
    fun setSpeakerMuted(muted: Boolean)

    /** Sends the self-mute state to the server. */
    suspend fun selfMute(mute: Boolean)

    /** Sends the self-deaf state to the server. */
    suspend fun selfDeaf(deaf: Boolean)

    /** Selects / clears the private-message target. */
    fun setPrivateTarget(sessionId: Long)
    fun clearPrivateTarget()

    /** Selects the special Test-Echo target. */
    fun setTalkTarget(echoTest: Boolean)

    /** Enables or disables voice-pipeline debug output. */
    fun setVoiceDebug(enabled: Boolean)

    /** Shares a JPEG photo. */
    fun sharePhoto(jpegBytes: ByteArray)

    /** Disconnects from the current server. */
    fun disconnect()
}

/** Session id used for the Test-Echo target. */
const val ECHO_TEST_SESSION_ID = 4294967294L

/**
 * Compare before/after roster maps (session id → display name) to find joins and leaves.
 * Returns empty lists when there is no previous roster to compare against.
 */
fun diffRoster(previous: Map<Long, String>?, current: Map<Long, String>): RosterDiff {
    // The first roster yields no diff, so users already present are not reported as joins.
    if (previous == null) return RosterDiff(emptyList(), emptyList())
    // Matched by session id only. A renamed user with the same id is neither joined nor left.
    val joined = current.filterKeys { it !in previous }.map { it.key to it.value }
    val left = previous.filterKeys { it !in current }.map { it.key to it.value }
    return RosterDiff(joined, left)
}
