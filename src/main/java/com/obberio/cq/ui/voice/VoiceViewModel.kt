/*
 * Routes voice-screen actions to three places: Bluetooth clicker pairing goes to
 * BleClickerManager, transmit state and push-to-talk mode go to the shared MumbleRepository, and
 * saved preferences go to SettingsRepository. Preference writes are launched in viewModelScope,
 * while all the other calls are made synchronously on the caller's thread.
 */
package com.obberio.cq.ui.voice

import android.bluetooth.BluetoothDevice
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obberio.cq.data.MumbleRepository
import com.obberio.cq.data.MumbleRepositoryFactory
import com.obberio.cq.data.SettingsRepository
import com.obberio.cq.input.BleClickerManager
import kotlinx.coroutines.launch

class VoiceViewModel(
    private val repository: MumbleRepository = MumbleRepositoryFactory.instance
) : ViewModel() {

    fun bondedClickerCandidates(context: Context): List<BluetoothDevice> =
        BleClickerManager.bondedCandidateDevices(context)

    fun startBleClickerPairing(context: Context, device: BluetoothDevice) =
        BleClickerManager.startPairing(context, device)

    fun cancelBleClickerPairing() = BleClickerManager.cancelPairing()

    fun forgetBleClicker() = BleClickerManager.forgetClicker()

    /**
     * Sets the repository's flag directly, whereas toggleTransmitting below lets the repository
     * flip its current value instead of reading and writing it here.
     */
    fun setTransmitting(transmitting: Boolean) { repository.isTransmitting = transmitting }
    fun toggleTransmitting() = repository.toggleTransmitting()
    fun setPttMode(mode: String) { repository.pttMode = mode }
    fun setShowOnScreenPttButton(enabled: Boolean) {
        viewModelScope.launch { SettingsRepository.setShowOnScreenPttButton(enabled) }
    }

    fun setRadioPttBroadcasts(enabled: Boolean) {
        viewModelScope.launch { SettingsRepository.setRadioPttBroadcasts(enabled) }
    }

    fun removePhysicalPttKey(keyCode: Int) {
        viewModelScope.launch { SettingsRepository.removePhysicalPttKey(keyCode) }
    }

    /**
     * Only starts or cancels learning mode; capturing the pressed key and storing it is left to
     * SettingsRepository, so no coroutine is launched here.
     */
    fun startLearningPttKey() = SettingsRepository.startLearningPttKey()
    fun cancelLearningPttKey() = SettingsRepository.cancelLearningPttKey()
}
