/*
 * Holds one voice-chat connection and publishes its state, channels, users, talk activity and
 * errors as flows for the rest of the app. connect() builds a callbacks object, passes it to the
 * injected client factory, and the callbacks turn the client's JSON lists, numeric state codes and
 * voice packets into flow updates, audio playback and talk cues. Reaching state 3 starts playback,
 * capture, the two talk trackers and the foreground service, and any other state stops them all. A
 * drop of a session that had connected arms a retry with growing delays, which a network handover
 * can cut short. Push-to-talk opens the network send gate only 350 ms after a press, and the
 * capture callback sends frames only while that gate is open.
 */
package com.obberio.cq.data

import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.obberio.cq.App
import com.obberio.cq.audio.CwSoundPlayer
import com.obberio.cq.audio.PttSoundPlayer
import com.obberio.cq.audio.RemoteTalkTracker
import com.obberio.cq.audio.VoiceCaptureManager
import com.obberio.cq.audio.VoicePlaybackManager
import com.obberio.cq.call.CallForegroundService
import com.obberio.cq.network.NetworkHandoverMonitor
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.serialization.json.Json
import caldarix.ClientCallbacks
import caldarix.Caldarix

/**
 * Both constructor functions default to the caldarix library and can be swapped for other
 * implementations: init calls caldarixPing once, and connect() calls newMumbleClient every time it
 * builds a client.
 */
class DefaultMumbleRepository(
    private val caldarixPing: () -> String = { Caldarix.ping() },
    private val newMumbleClient: (ClientCallbacks) -> MumbleClientHandle = { callbacks ->
        RealMumbleClientHandle(Caldarix.newClient(callbacks))
    }
) : MumbleRepository {
    // SupervisorJob keeps one failed child (a retry, a gate timer, an off-cue timer, a settings
    // write) from cancelling the scope and every other coroutine in it.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _connectionState = MutableStateFlow<MumbleConnectionState>(MumbleConnectionState.Disconnected)
    override val connectionState: StateFlow<MumbleConnectionState> = _connectionState.asStateFlow()

    private val _channels = MutableStateFlow<List<MumbleChannel>>(emptyList())
    override val channels: StateFlow<List<MumbleChannel>> = _channels.asStateFlow()

    private val _users = MutableStateFlow<List<MumbleUser>>(emptyList())
    override val users: StateFlow<List<MumbleUser>> = _users.asStateFlow()

    // With no replay and eight extra slots, tryEmit drops an event when the buffer is full. Events
    // emitted while nobody collects are lost, and the same holds for the photo and error flows.
    private val _rosterEvents = MutableSharedFlow<String>(extraBufferCapacity = 8)
    override val rosterEvents: Flow<String> = _rosterEvents

    private val _photoSharedEvents = MutableSharedFlow<PhotoSharedEvent>(extraBufferCapacity = 8)
    override val photoSharedEvents: Flow<PhotoSharedEvent> = _photoSharedEvents

    private val _echoTestSelected = MutableStateFlow(false)
    override val echoTestSelected: StateFlow<Boolean> = _echoTestSelected

    private val _errorMessages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    override val errorMessages: Flow<String> = _errorMessages

    private val _mySessionId = MutableStateFlow<Long?>(null)
    override val mySessionId: StateFlow<Long?> = _mySessionId

    private val _activeServerName = MutableStateFlow<String?>(null)
    override val activeServerName: StateFlow<String?> = _activeServerName

    private val _isMicMuted = MutableStateFlow(false)
    override val isMicMuted: StateFlow<Boolean> = _isMicMuted

    private val _isSpeakerMuted = MutableStateFlow(false)
    override val isSpeakerMuted: StateFlow<Boolean> = _isSpeakerMuted

    private val _talkingSessionId = MutableStateFlow<Long?>(null)
    override val talkingSessionId: StateFlow<Long?> = _talkingSessionId

    private val _privateTargetSessionId = MutableStateFlow<Long?>(null)
    override val privateTargetSessionId: StateFlow<Long?> = _privateTargetSessionId

    private val json = Json { ignoreUnknownKeys = true }
    private var mumbleClient: MumbleClientHandle? = null
    private val voicePlayback = VoicePlaybackManager()
    internal val pttSounds = PttSoundPlayer(App.context)
    // Example: a remote talker stops at t=0 and starts again at t=500, so the pending off-cue is
    // cancelled and no cue plays. If they start again at t=800 instead, the off-cue has already
    // played at 700 and a new on-cue plays.
    private val CHIRP_BRIDGE_MS = 700L
    // Holds at most one pending off-cue job per remote session id. It is written by tracker
    // callbacks and by coroutines on the Default dispatcher, so it needs a concurrent map.
    private val pendingOffCueJobs = ConcurrentHashMap<Long, Job>()
    // Each assignment is saved to settings in the background, including the one at the end of
    // connect() that writes back the value it has just read.
    override var pttMode: String = "push"
        set(mode) {
            field = mode
            scope.launch { SettingsRepository.setPttMode(mode) }
        }
    private var pttTransmitting: Boolean = false

    // Volatile because the capture callback reads this flag, while the isTransmitting setter and
    // the gate coroutine write it.
    @Volatile
    private var networkTransmitGateOpen: Boolean = false

    // Drives the remote on/off cues and talkingSessionId. The ROAR-HQ session never gets cues but
    // does update talkingSessionId.
    private val remoteTalkTracker = RemoteTalkTracker(
        onStart = { remoteSession ->
            // Cancel any pending off-cue for this talker; the on-cue only
            // plays when no off-cue was pending.
            if (roarHqSessionId == null ||
                remoteSession != roarHqSessionId) {
                // A pending off-cue means the talker resumed within the bridge window: cancelling
                // it and skipping the on-cue merges both bursts into one.
                val pending = pendingOffCueJobs.remove(remoteSession)
                val bridged = pending != null
                pending?.cancel()
                if (!bridged) pttSounds.playOn(false)
            }
            _talkingSessionId.value = remoteSession
        },
        onStop = { remoteSession ->
            // Delay the off-cue by CHIRP_BRIDGE_MS — if they resume
            // before it fires, it's cancelled and no on-cue plays,
            // bridging the gap into one continuous chirp.
            if (roarHqSessionId == null ||
                remoteSession != roarHqSessionId) {
                pendingOffCueJobs[remoteSession] = scope.launch {
                    delay(CHIRP_BRIDGE_MS)
                    // The job removes itself before playing, so a later start finds nothing
                    // pending and plays a normal on-cue.
                    pendingOffCueJobs.remove(remoteSession)
                    pttSounds.playOff(false)
                }
            }
            if (_talkingSessionId.value == remoteSession) _talkingSessionId.value = null
        },
    )
    // Counts talkers other than ROAR-HQ who are speaking at once. The playback duck is active
    // while that count is above zero or while this device transmits.
    private val duckTalkTracker = RemoteTalkTracker(
        onStart = { remoteSession ->
            if (roarHqSessionId == null || remoteSession != roarHqSessionId) {
                otherRealTalkerCount.incrementAndGet()
                updateDuckActive()
            }
        },
        onStop = { remoteSession ->
            if (roarHqSessionId == null || remoteSession != roarHqSessionId) {
                // The count is clamped at zero, because a stop can arrive for a talker whose start
                // was not counted, for example after disconnect() resets the counter.
                if (otherRealTalkerCount.decrementAndGet() < 0) {
                    otherRealTalkerCount.set(0)
                }
                updateDuckActive()
            }
        },
        timeoutMs = 2500L,
    )
    private var callbacks: ClientCallbacks? = null
    private var frameLogCounter = 0
    // Maps session id to name for the last roster announced. It is seeded when state 3 is reached
    // and cleared on disconnect.
    private var previousRosterBySessionId: Map<Long, String>? = null
    private var sessionReachedConnected: Boolean = false
    // Set by connect() and cleared by a wrong server password or by disconnect().
    // scheduleReconnect and retryReconnectNow do nothing while it is false.
    private var autoReconnectArmed: Boolean = false
    // Counts retries since the last successful connection and sets the backoff. A value above zero
    // also lets a failed retry schedule the next one.
    private var reconnectAttempt: Int = 0
    private var reconnectJob: Job? = null
    // These fields keep the last connect() arguments so that retries can repeat them. They survive
    // discardDeadClient.
    private var lastHost: String? = null
    private var lastPort: Int = 0
    private var lastUsername: String? = null
    private var lastPassword: String? = null
    private var lastServerName: String? = null

    // Every encoded frame passes through here, but a frame is sent only while the PTT gate is open
    // and the mic is not muted. Frames captured before the gate opens are dropped.
    private val voiceCapture = VoiceCaptureManager(
        onEncodedFrame = { opusFrame ->
            try {
                if (networkTransmitGateOpen && !_isMicMuted.value) {
                    // The client is read into a local once, so the null check and the send use the
                    // same instance even if disconnect() clears the field meanwhile.
                    val client = mumbleClient
                    if (client != null) {
                        client.sendVoiceFrame(opusFrame)
                    } else {
                        Log.w(
                            TAG,
                            "Gate open but mumbleClient is null -- frame dropped",
                        )
                    }
                }
                // Counts every frame, sent or not, and logs the gate state once every 100 frames.
                frameLogCounter++
                if (frameLogCounter % 100 == 0) {
                    Log.d(
                        TAG,
                        "gate=$networkTransmitGateOpen pttTransmitting=$pttTransmitting " +
                            "client=${mumbleClient != null}",
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to send voice frame", e)
                _errorMessages.tryEmit("Failed to send voice frame: ${e.message}")
            }
        },
        onError = { message ->
            _errorMessages.tryEmit(message)
        },
    )

    // These collectors run for the life of the repository, whether or not a connection exists. A
    // muted speaker forces the playback volume to 0; otherwise the output volume setting is used.
    init {
        caldarixPing()
        SettingsRepository.outputVolume
            .combine(_isSpeakerMuted) { volume, muted -> if (muted) 0f else volume }
            .onEach { voicePlayback.setVolume(it) }
            .launchIn(scope)
        SettingsRepository.micVolume
            .onEach { voiceCapture.setMicGain(it) }
            .launchIn(scope)
    }

    // Written by user-list updates and read by both trackers' callbacks, so it is volatile. It is
    // null when no user named ROAR-HQ is present.
    @Volatile
    private var roarHqSessionId: Long? = null
    private val otherRealTalkerCount = AtomicInteger(0)
    @Volatile
    private var selfTransmittingForDuck: Boolean = false
    private var gateJob: Job? = null
    private fun updateDuckActive() {
        voicePlayback.setDuckActive(otherRealTalkerCount.get() > 0 || selfTransmittingForDuck)
    }

    // Returns at once while a client exists and its state is not ended. scheduleReconnect discards
    // the client first, so a Reconnecting state still leads to a fresh client here.
    override suspend fun connect(
        host: String,
        port: Int,
        username: String,
        password: String,
        serverName: String,
    ) {
        val ended = _connectionState.value.let {
            it == MumbleConnectionState.Error || it == MumbleConnectionState.NeedsPassword ||
                it == MumbleConnectionState.Disconnected
        }
        if (mumbleClient != null && !ended) {
            return // a live client that has not ended is left alone
        }
        if (mumbleClient != null) {
            // The client has ended (Error, NeedsPassword or Disconnected): drop it so a fresh one
            // is built.
            discardDeadClient()
        }

        try {
            lastHost = host
            lastPort = port
            lastUsername = username
            lastPassword = password
            lastServerName = serverName
            // Each explicit connect re-arms auto-reconnect and resets the per-session connected
            // flag, so a failed first attempt alone does not trigger retries.
            autoReconnectArmed = true
            sessionReachedConnected = false
            _connectionState.value = MumbleConnectionState.Connecting
            _activeServerName.value = serverName

            // The callbacks must exist before the client, because the factory takes them as its
            // argument.
            callbacks = object : ClientCallbacks {
                override fun onChannelsUpdate(channelsJSON: String) {
                    try {
                        val parsed = json.decodeFromString<List<MumbleChannel>>(channelsJSON)
                        _channels.value = parsed
                    } catch (e: Exception) {
                        _errorMessages.tryEmit("Failed to parse channels: ${e.message}")
                    }
                }

                override fun onUsersUpdate(usersJSON: String) {
                    try {
                        val parsed = json.decodeFromString<List<MumbleUser>>(usersJSON)
                        // Only the first user named ROAR-HQ is taken as the duck target and
                        // removed from the visible list. Example: for users [bob, ROAR-HQ, Amy],
                        // the list becomes [Amy, bob], sorted case-insensitively.
                        roarHqSessionId = parsed.firstOrNull { it.name == ROAR_HQ_USERNAME }?.sessionId
                        voicePlayback.setDuckTarget(roarHqSessionId)
                        val filtered = parsed
                            .filter { it.sessionId != roarHqSessionId }
                            .sortedBy { it.name.lowercase() }
                        _users.value = filtered
                        announceRosterChanges(filtered)
                    } catch (e: Exception) {
                        _errorMessages.tryEmit("Failed to parse users: ${e.message}")
                    }
                }

                // wasConnected is read before this call changes sessionReachedConnected, so the
                // disconnect cue and the retry check see the state from before this change.
                override fun onStateChange(state: Long) {
                    val wasConnected = sessionReachedConnected
                    _connectionState.value = when (state) {
                        0L -> MumbleConnectionState.Disconnected
                        1L -> MumbleConnectionState.Connecting
                        2L -> MumbleConnectionState.Authenticating
                        3L -> MumbleConnectionState.Connected
                        // Keep NeedsPassword (set from onError) instead of
                        // overwriting it with Error.
                        4L -> if (_connectionState.value ==
                            MumbleConnectionState.NeedsPassword
                        ) {
                            MumbleConnectionState.NeedsPassword
                        } else {
                            MumbleConnectionState.Error
                        }
                        else -> _connectionState.value
                    }

                    // The roster is snapshotted on reaching state 3, so the users already present
                    // are not announced as joining. The filter matches announceRosterChanges, so
                    // both maps compare like with like.
                    if (state == 3L) {
                        sessionReachedConnected = true
                        val mineId = mumbleClient?.sessionID
                        _mySessionId.value = mineId
                        // The echo-test session is never part of the roster.
                        val snapshot = _users.value.filter {
                            (mineId == null || it.sessionId != mineId) &&
                                it.sessionId != ECHO_TEST_SESSION_ID
                        }
                        previousRosterBySessionId =
                            snapshot.associate { it.sessionId to it.name }
                        voicePlayback.start()
                        remoteTalkTracker.start()
                        duckTalkTracker.start()
                        // Without microphone permission, playback still starts and only capture is
                        // skipped, with an error message explaining why.
                        val micGranted = ContextCompat.checkSelfPermission(
                            App.context,
                            android.Manifest.permission.RECORD_AUDIO,
                        ) == PackageManager.PERMISSION_GRANTED
                        if (micGranted) {
                            voiceCapture.start(App.context)
                        } else {
                            _errorMessages.tryEmit(
                                "Microphone permission not granted -- you can hear others, " +
                                    "but they can't hear you",
                            )
                        }
                        CallForegroundService.start(App.context, host)
                        CwSoundPlayer.playConnected()
                        // Connected: stop any pending retry and reset the backoff.
                        reconnectJob?.cancel()
                        reconnectAttempt = 0
                    } else {
                        sessionReachedConnected = false
                        voicePlayback.stop()
                        voiceCapture.stop()
                        remoteTalkTracker.stop()
                        duckTalkTracker.stop()
                        CallForegroundService.stop(App.context)
                        if (wasConnected) CwSoundPlayer.playDisconnected()
                        // Only a drop (Disconnected=0 / Error=4) of a session
                        // that was up, or one already retrying, schedules a
                        // retry. A wrong password ends in NeedsPassword,
                        // which stays permanent.
                        if ((wasConnected || reconnectAttempt > 0) &&
                            (state == 0L || state == 4L) &&
                            _connectionState.value != MumbleConnectionState.NeedsPassword
                        ) {
                            scheduleReconnect()
                        }
                    }
                }

                override fun onError(error: Exception) {
                    // A rejected server password gets its own state and
                    // disables auto-reconnect.
                    if (error.message == "WRONG_SERVER_PASSWORD") {
                        autoReconnectArmed = false
                        _connectionState.value =
                            MumbleConnectionState.NeedsPassword
                    } else {
                        _errorMessages.tryEmit(error.message ?: "Unknown error")
                        _connectionState.value =
                            MumbleConnectionState.Error
                    }
                }

                // Each packet feeds both talk trackers before playback, so the cues and the duck
                // state follow incoming voice.
                override fun onVoicePacket(
                    senderSessionId: Long,
                    seq: Long,
                    opus: ByteArray,
                ) {
                    remoteTalkTracker.onPacket(senderSessionId)
                    duckTalkTracker.onPacket(senderSessionId)
                    voicePlayback.onVoicePacket(senderSessionId, seq, opus)
                }

                override fun onPhotoShared(
                    senderName: String,
                    senderSession: Long,
                    photoId: String,
                    url: String,
                ) {
                    // The event carries only the sender name and the URL.
                    _photoSharedEvents.tryEmit(PhotoSharedEvent(senderName, url))
                }

                override fun onTextMessage(
                    actorSession: Long,
                    message: String,
                    isPrivate: Boolean,
                ) {
                    // Text messages are ignored.
                }
            }

            mumbleClient = newMumbleClient(requireNotNull(callbacks))
            // A network handover triggers retryReconnectNow, which does nothing unless a retry is
            // pending. The monitor kept through the wait is replaced by one watching the new client.
            NetworkHandoverMonitor.shutdown()
            NetworkHandoverMonitor.initialize(
                App.context,
                requireNotNull(mumbleClient),
            ) { retryReconnectNow() }
            NetworkHandoverMonitor.instance?.start()
            try {
                // The identity file path is set before connect() so that this connection can use
                // it.
                mumbleClient?.setIdentityFile(
                    File(App.context.filesDir, "identity.pem").path,
                )
            } catch (_: Throwable) {
                // A failure to set the identity file is ignored.
            }
            mumbleClient?.connect(host, port.toLong(), username, password)
            // The current setting is read back after connecting, which also saves it again through
            // the pttMode setter.
            pttMode = SettingsRepository.pttMode.value
        } catch (e: Exception) {
            _errorMessages.tryEmit("Failed to connect: ${e.message}")
            _connectionState.value =
                MumbleConnectionState.Error
        }
    }

    // Auto-reconnect is disarmed and the pending retry cancelled before the client is closed. If
    // the closing client then reports state 0, scheduleReconnect returns early instead of starting
    // a retry.
    override fun disconnect() {
        // Read before the state is overwritten, so the disconnect cue plays only if the session
        // was connected.
        val wasConnected = _connectionState.value == MumbleConnectionState.Connected
        _connectionState.value = MumbleConnectionState.Disconnected
        _activeServerName.value = null
        autoReconnectArmed = false
        reconnectJob?.cancel()
        reconnectAttempt = 0
        NetworkHandoverMonitor.shutdown()
        mumbleClient?.disconnect()
        mumbleClient = null
        callbacks = null
        sessionReachedConnected = false
        voicePlayback.stop()
        voiceCapture.stop()
        remoteTalkTracker.stop()
        duckTalkTracker.stop()
        CallForegroundService.stop(App.context)
        if (wasConnected) CwSoundPlayer.playDisconnected()
        // Clears every exposed flow and all talk, duck and PTT state, so the next connect starts
        // from the same values as a new instance.
        _channels.value = emptyList()
        _users.value = emptyList()
        _talkingSessionId.value = null
        _privateTargetSessionId.value = null
        _mySessionId.value = null
        _echoTestSelected.value = false
        previousRosterBySessionId = null
        roarHqSessionId = null
        otherRealTalkerCount.set(0)
        selfTransmittingForDuck = false
        pttTransmitting = false
        networkTransmitGateOpen = false
        SettingsRepository.setIsTransmitting(false)
    }

    /** Drops a dead caldarix client so the next connect() can build a
     *  fresh one. Deliberately does NOT touch autoReconnectArmed,
     *  reconnectAttempt, lastHost/Port/credentials or the handover
     *  monitor — reconnect context must survive client churn, and the
     *  monitor's onAvailable is what retries at once while Reconnecting. */
    private fun discardDeadClient() {
        mumbleClient = null
        callbacks = null
    }

    /** Arms the retry ladder from the last connection details.
     *  Called only by state-callback drops. */
    private fun scheduleReconnect() {
        // Without a host or username, or while disarmed, this returns and leaves the state that
        // onStateChange set.
        val host = lastHost ?: return
        val user = lastUsername ?: return
        if (!autoReconnectArmed) return
        val password = lastPassword ?: ""
        val name = lastServerName ?: host
        val port = lastPort
        discardDeadClient()
        // The counter is incremented before the delay is computed, so the first retry uses attempt
        // 1, which waits 1 s.
        reconnectAttempt++
        val delayMs = reconnectDelayMs(reconnectAttempt)
        _connectionState.value = MumbleConnectionState.Reconnecting
        // Cancelling the previous job keeps at most one retry pending.
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            delay(delayMs)
            // By the time the delay has elapsed, the client has already been discarded, so
            // connect() builds a new one.
            connect(host, port, user, password, name)
        }
    }

    /** Skips the remaining backoff and retries at once while
     *  reconnecting; connect() still decides whether the existing
     *  client may be replaced. */
    internal fun retryReconnectNow() {
        val host = lastHost ?: return
        val user = lastUsername ?: return
        if (!autoReconnectArmed ||
            _connectionState.value != MumbleConnectionState.Reconnecting
        ) {
            return
        }
        val password = lastPassword ?: ""
        val name = lastServerName ?: host
        val port = lastPort
        // Replaces the delayed retry with an immediate one. reconnectAttempt is not incremented,
        // so the next backoff step stays the same.
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            connect(host, port, user, password, name)
        }
    }

    // Returns until this device's session id is known, so user lists received before state 3
    // announce nothing. Users who have left are also passed to playback through onSenderLeft.
    private fun announceRosterChanges(users: List<MumbleUser>) {
        val mine = _mySessionId.value ?: return
        val next = users
            .filter {
                it.sessionId != mine &&
                    it.sessionId != ECHO_TEST_SESSION_ID
            }
            .associate { it.sessionId to it.name }
        val diff = diffRoster(previousRosterBySessionId, next)
        diff.joined.forEach { (_, name) ->
            _rosterEvents.tryEmit("$name has joined the channel.")
        }
        diff.left.forEach { (sessionId, name) ->
            _rosterEvents.tryEmit("$name has left the channel.")
            voicePlayback.onSenderLeft(sessionId)
        }
        previousRosterBySessionId = next
    }

    override fun setVoiceDebug(enabled: Boolean) {
        mumbleClient?.setVoiceDebug(enabled)
    }

    override suspend fun selfMute(mute: Boolean) {
        mumbleClient?.sendSelfMute(mute)
    }

    override suspend fun selfDeaf(deaf: Boolean) {
        mumbleClient?.sendSelfDeaf(deaf)
    }

    // The local flag changes at once, so the capture callback stops sending frames right away. The
    // server is told in the background.
    override fun setMicMuted(muted: Boolean) {
        _isMicMuted.value = muted
        scope.launch { selfMute(muted) }
    }

    override fun setSpeakerMuted(muted: Boolean) {
        _isSpeakerMuted.value = muted
        scope.launch {
            // A pending selfMute runs only after selfDeaf has completed in the same coroutine.
            selfDeaf(muted)
            // The server mutes whoever deafens and keeps it after undeafening: restore the mic's own state.
            if (!muted) selfMute(_isMicMuted.value)
        }
    }

    // Choosing the echo test clears any private target. Choosing normal leaves
    // privateTargetSessionId as it is.
    override fun setTalkTarget(echoTest: Boolean) {
        val target = if (echoTest) {
            Caldarix.TalkTargetEchoTest
        } else {
            Caldarix.TalkTargetNormal
        }
        mumbleClient?.setVoiceTarget(target)
        _echoTestSelected.value = echoTest
        if (echoTest) {
            _privateTargetSessionId.value = null
        }
    }

    // The flows and the cue update before the client call. A failure from the client shows up only
    // as an error message.
    override fun setPrivateTarget(sessionId: Long) {
        _privateTargetSessionId.value = sessionId
        _echoTestSelected.value = false
        CwSoundPlayer.playConnected()
        scope.launch {
            try {
                mumbleClient?.setPrivateTarget(sessionId)
            } catch (e: Exception) {
                _errorMessages.tryEmit("Failed to start private conversation: ${e.message}")
            }
        }
    }

    override fun sharePhoto(jpegBytes: ByteArray) {
        // The private target is read when the call is made, and 0 is passed when none is set.
        val target = _privateTargetSessionId.value ?: 0L
        scope.launch {
            try {
                mumbleClient?.sharePhoto(jpegBytes, target)
            } catch (e: Exception) {
                _errorMessages.tryEmit("Failed to share photo: ${e.message}")
            }
        }
    }

    // Resets the client's voice target to normal but leaves echoTestSelected unchanged.
    override fun clearPrivateTarget() {
        _privateTargetSessionId.value = null
        mumbleClient?.setVoiceTarget(Caldarix.TalkTargetNormal)
        CwSoundPlayer.playDisconnected()
    }

    override var isTransmitting: Boolean
        get() = pttTransmitting
        set(transmitting) {
        Log.d(TAG, "setTransmitting($transmitting) called, currently pttTransmitting=$pttTransmitting")
        // Setting the value it already has does nothing, so repeated presses or releases replay no
        // cues.
        if (pttTransmitting == transmitting) return
        pttTransmitting = transmitting
        selfTransmittingForDuck = transmitting
        updateDuckActive()
        SettingsRepository.setIsTransmitting(transmitting)
        // Example: a press at t=0 and a release at t=200 means the gate job at t=350 sees the
        // release, so the gate stays closed and nothing is sent. A press at t=0 held past t=350
        // sends from t=350 on.
        if (transmitting) {
            pttSounds.playOn()
            networkTransmitGateOpen = false
            // A press within 350 ms of the last one cancels that press's pending gate opening.
            gateJob?.cancel()
            gateJob = scope.launch {
                // Open the network gate only after the on-cue has played.
                delay(350L)
                if (pttTransmitting) {
                    networkTransmitGateOpen = true
                    Log.d(TAG, "network transmit gate now OPEN")
                } else {
                    Log.d(TAG, "released before the on-cue finished -- gate never opened for that press")
                }
            }
        } else {
            // Releasing closes the gate at once. A gate job that is still waiting will later find
            // pttTransmitting false and leave the gate closed.
            networkTransmitGateOpen = false
            pttSounds.playOff()
        }
    }

    override fun toggleTransmitting() {
        isTransmitting = !pttTransmitting
    }

    // Disconnects first and then releases the PTT cue player. Call it when the repository will not
    // be used again.
    fun cleanup() {
        disconnect()
        pttSounds.release()
    }

    companion object {
        private const val TAG = "MumbleRepository"
        private const val ROAR_HQ_USERNAME = "ROAR-HQ"

        /** First retry waits 1s, doubling per attempt to a 15s ceiling. */
        private const val RECONNECT_BASE_DELAY_MS = 1_000L
        private const val RECONNECT_MAX_BACKOFF_SHIFT = 4
        private const val RECONNECT_MAX_DELAY_MS = 15_000L
        /**
         * Called from scheduleReconnect with attempt 1 or more. Attempts 1, 2, 3 and 4 give 1000,
         * 2000, 4000 and 8000 ms. Attempt 5 shifts by 4 to 16000, which is capped at 15000, and
         * every later attempt stays at 15000.
         */
        internal fun reconnectDelayMs(attempt: Int): Long {
            val shift = (attempt - 1).coerceAtMost(RECONNECT_MAX_BACKOFF_SHIFT)
            return (RECONNECT_BASE_DELAY_MS shl shift).coerceAtMost(RECONNECT_MAX_DELAY_MS)
        }
    }
}
