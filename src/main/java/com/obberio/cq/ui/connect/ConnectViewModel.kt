/*
 * Merges the repository's connection, roster, mute, error and talk-target streams into one
 * ConnectUiState, and passes screen actions on to the repository and to SettingsRepository. The
 * init block starts three collectors. Each one copies the current state and replaces only its own
 * fields, so the updates from different streams do not overwrite each other. Error messages are
 * appended to a list that keeps only the newest entries. Volume changes come in pairs: an
 * immediate update while the value changes, and a suspending commit that is launched in
 * viewModelScope.
 */
package com.obberio.cq.ui.connect

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obberio.cq.data.MumbleRepository
import com.obberio.cq.data.MumbleRepositoryFactory
import com.obberio.cq.data.PhotoSharedEvent
import com.obberio.cq.data.SettingsRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class ConnectViewModel(
    private val repository: MumbleRepository = MumbleRepositoryFactory.instance
) : ViewModel() {

    private companion object {
        /**
         * Limits the error list to this many entries; when 20 are already stored, a 21st message
         * pushes out the oldest one.
         */
        const val MAX_ERROR_MESSAGES = 20
    }

    private val _uiState = MutableStateFlow(ConnectUiState())
    val uiState: StateFlow<ConnectUiState> = _uiState

    /** Roster event texts from the repository. */
    val rosterEvents: Flow<String> = repository.rosterEvents

    /** Emits each [PhotoSharedEvent] from the repository. */
    val photoSharedEvents: Flow<PhotoSharedEvent> = repository.photoSharedEvents

    /** Shares the given JPEG bytes (see [MumbleRepository.sharePhoto]). */
    fun sharePhoto(jpegBytes: ByteArray) {
        repository.sharePhoto(jpegBytes)
    }

    /**
     * This block must come after the _uiState initializer, because properties and init blocks run
     * in source order and the collectors read _uiState.
     */
    init {
        observeRepository()
    }

    private fun observeRepository() {
        // Combine connection/channel/user/mute state into a single UI state update.
        viewModelScope.launch {
            // combine emits nothing until all five flows have produced a value, and after that it
            // emits on any change. ConnectRepositoryState is destructured positionally, so its
            // constructor order must match the lambda parameters.
            combine(
                repository.connectionState,
                repository.channels,
                repository.users,
                repository.isMicMuted,
                repository.isSpeakerMuted,
                ::ConnectRepositoryState,
            ).collect { (connectionState, channels, users, micMuted, speakerMuted) ->
                _uiState.value = _uiState.value.copy(
                    connectionState = connectionState,
                    channels = channels,
                    users = users,
                    isMicMuted = micMuted,
                    isSpeakerMuted = speakerMuted,
                )
            }
        }

        viewModelScope.launch {
            // Each message is appended, and then takeLast trims the list. For example, 20 stored
            // messages plus one new one becomes 21, which is trimmed back to the last 20.
            repository.errorMessages.collect { message ->
                _uiState.value = _uiState.value.copy(
                    errorMessages = (_uiState.value.errorMessages + message).takeLast(MAX_ERROR_MESSAGES),
                )
            }
        }

        // Fold the four talk-target fields into one UiState update.
        viewModelScope.launch {
            // As above, this waits for all four talk-target flows, and the destructuring relies on
            // the parameter order of ConnectTalkTargetState.
            combine(
                repository.talkingSessionId,
                repository.privateTargetSessionId,
                repository.mySessionId,
                repository.echoTestSelected,
                ::ConnectTalkTargetState,
            ).collect { (talkingSessionId, privateTargetSessionId, mySessionId, echoTestSelected) ->
                _uiState.value = _uiState.value.copy(
                    talkingSessionId = talkingSessionId,
                    privateTargetSessionId = privateTargetSessionId,
                    mySessionId = mySessionId,
                    echoTestSelected = echoTestSelected,
                )
            }
        }
    }

    fun connect(host: String, port: Int, username: String, password: String, serverName: String) {
        // The server name is set synchronously before the launch, so the UI already shows it while
        // the connect call is running.
        _uiState.value = _uiState.value.copy(serverName = serverName)
        viewModelScope.launch {
            repository.connect(host, port, username, password, serverName)
        }
    }

    fun disconnect() {
        repository.disconnect()
    }

    /**
     * Sets the transmit flag to an explicit value, whereas toggleTransmitting leaves the choice of
     * new value to the repository.
     */
    fun setTransmitting(transmitting: Boolean) {
        repository.isTransmitting = transmitting
    }

    fun toggleTransmitting() {
        repository.toggleTransmitting()
    }

    fun updateOutputVolume(value: Float) {
        SettingsRepository.updateOutputVolume(value)
    }

    /**
     * Committing suspends, so it is launched in viewModelScope and is cancelled if the ViewModel
     * is cleared first.
     */
    fun commitOutputVolume(value: Float) {
        viewModelScope.launch {
            SettingsRepository.commitOutputVolume(value)
        }
    }

    fun updateMicVolume(value: Float) {
        SettingsRepository.updateMicVolume(value)
    }

    fun commitMicVolume(value: Float) {
        viewModelScope.launch {
            SettingsRepository.commitMicVolume(value)
        }
    }

    fun setSpeakerMuted(muted: Boolean) {
        repository.setSpeakerMuted(muted)
    }

    fun setMicMuted(muted: Boolean) {
        repository.setMicMuted(muted)
    }

    /** Toggles the echo test talk target. See [ConnectUiState.echoTestSelected]. */
    fun toggleEchoTest() {
        // The new value is the inverse of the echoTestSelected value last collected into the UI
        // state, not a value read back from the repository.
        repository.setTalkTarget(!_uiState.value.echoTestSelected)
    }

    /** Clears the private talk target, ending a private conversation. */
    fun endPrivateConversation() {
        repository.clearPrivateTarget()
    }
}
