/*
 * Keeps app settings in a Preferences DataStore and mirrors each one into a StateFlow that callers
 * observe. On first access, init starts a collector on a background scope that rewrites every
 * persisted mirror on each store emission, so any write eventually flows back into the mirrors.
 * Some setters also assign the mirror straight after writing, so it changes before the collector
 * runs; others only write and rely on the collector. isTransmitting and isLearningPttKey are kept
 * only in memory. Volumes use an update-then-commit pair, so a slider can move freely before the
 * value is persisted.
 */
package com.obberio.cq.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.obberio.cq.App
import com.obberio.cq.update.RegistryFetcher
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * The preferencesDataStore delegate yields one store per process for the file cq_settings; every
 * read and write below goes through it.
 */
val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "cq_settings")


/**
 * Being an object, it initializes on first access, which is when init subscribes to the store.
 */
object SettingsRepository {
    // Stored values are found by these key strings, so renaming one leaves the old value
    // unreachable.
    private val PTT_MODE = stringPreferencesKey("ptt_mode")
    // Key codes are stored as strings because Preferences has a string-set type but no int-set
    // type.
    private val PHYSICAL_PTT_KEYS = stringSetPreferencesKey("physical_ptt_keys")
    private val SHOW_ON_SCREEN_PTT_BUTTON = booleanPreferencesKey("show_on_screen_ptt_button")
    private val RADIO_PTT_BROADCASTS = booleanPreferencesKey("radio_ptt_broadcasts")
    private val OUTPUT_VOLUME = floatPreferencesKey("output_volume")
    private val MIC_VOLUME = floatPreferencesKey("mic_volume")
    private val PREFER_TCP_TUNNEL = booleanPreferencesKey("prefer_tcp_tunnel")
    private val BLE_CLICKER_ADDRESS = stringPreferencesKey("ble_clicker_address")
    private val BLE_CLICKER_NAME = stringPreferencesKey("ble_clicker_name")
    private val BLE_CLICKER_SERVICE_UUID = stringPreferencesKey("ble_clicker_service_uuid")
    private val BLE_CLICKER_CHARACTERISTIC_UUID = stringPreferencesKey("ble_clicker_characteristic_uuid")
    // Has no mirror; only isFreshUpdate reads or writes it.
    private val LAST_SEEN_VERSION_CODE = intPreferencesKey("last_seen_version_code")
    private val DIRECTORY_ADDRESS = stringPreferencesKey("directory_address")

    // SupervisorJob keeps one failed child, such as a key write, from cancelling the collector;
    // nothing shown cancels this scope.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // These initial values must match the fallbacks in init, or a setting could flip when the
    // first emission arrives.
    private val _pttMode = MutableStateFlow("push")
    val pttMode: StateFlow<String> = _pttMode

    // In memory only, so it resets to false whenever the process restarts.
    private val _isTransmitting = MutableStateFlow(false)
    val isTransmitting: StateFlow<Boolean> = _isTransmitting

    private val _physicalPttKeys = MutableStateFlow<Set<Int>>(emptySet())
    val physicalPttKeys: StateFlow<Set<Int>> = _physicalPttKeys

    // In memory only; the learn flow below sets and clears it.
    private val _isLearningPttKey = MutableStateFlow(false)
    val isLearningPttKey: StateFlow<Boolean> = _isLearningPttKey

    private val _showOnScreenPttButton = MutableStateFlow(true)
    val showOnScreenPttButton: StateFlow<Boolean> = _showOnScreenPttButton

    private val _radioPttBroadcasts = MutableStateFlow(false)
    val radioPttBroadcasts: StateFlow<Boolean> = _radioPttBroadcasts

    // Playback gain (1.0 = unity).
    private val _outputVolume = MutableStateFlow(1.0f)
    val outputVolume: StateFlow<Float> = _outputVolume

    // Mic capture gain (1.0 = unity).
    private val _micVolume = MutableStateFlow(1.0f)
    val micVolume: StateFlow<Float> = _micVolume

    private val _preferTcpTunnel = MutableStateFlow(false)
    val preferTcpTunnel: StateFlow<Boolean> = _preferTcpTunnel

    // Paired BLE clicker; null means no clicker has been paired yet.
    private val _bleClickerConfig = MutableStateFlow<BleClickerConfig?>(null)
    val bleClickerConfig: StateFlow<BleClickerConfig?> = _bleClickerConfig

    // Address of the directory service: servers at <address>/servers, updates at <address>/update.
    private val _directoryAddress = MutableStateFlow(RegistryFetcher.DefaultRegistryUrl)
    val directoryAddress: StateFlow<String> = _directoryAddress

    // Mirrors keep their initial values until the first emission arrives asynchronously, so early
    // readers may briefly see defaults.
    init {
        // App.context must already be set when SettingsRepository is first touched, or init cannot
        // reach the store.
        App.context.let { context ->
            context.settingsDataStore.data
                .catch { exception ->
                    // An unreadable store falls back to empty preferences; other errors are rethrown.
                    if (exception is IOException) emit(emptyPreferences())
                    else throw exception
                }
                .onEach { prefs ->
                    _pttMode.value = prefs[PTT_MODE] ?: "push"
                    // Entries that do not parse as Int are dropped, so {"24", "x", "25"} becomes
                    // {24, 25}.
                    _physicalPttKeys.value = prefs[PHYSICAL_PTT_KEYS]?.mapNotNull { it.toIntOrNull() }?.toSet() ?: emptySet()
                    _showOnScreenPttButton.value = prefs[SHOW_ON_SCREEN_PTT_BUTTON] ?: true
                    _radioPttBroadcasts.value = prefs[RADIO_PTT_BROADCASTS] ?: false
                    _outputVolume.value = prefs[OUTPUT_VOLUME] ?: 1.0f
                    _micVolume.value = prefs[MIC_VOLUME] ?: 1.0f
                    _preferTcpTunnel.value = prefs[PREFER_TCP_TUNNEL] ?: false
                    // The fallback restores the default whenever the key is absent from the store.
                    _directoryAddress.value = prefs[DIRECTORY_ADDRESS] ?: RegistryFetcher.DefaultRegistryUrl
                    // A config is produced only when address, service UUID and characteristic UUID
                    // are all present; otherwise the mirror is null.
                    _bleClickerConfig.value =
                        prefs[BLE_CLICKER_ADDRESS]?.let { address ->
                            val serviceUuid = prefs[BLE_CLICKER_SERVICE_UUID] ?: return@let null
                            val characteristicUuid = prefs[BLE_CLICKER_CHARACTERISTIC_UUID] ?: return@let null
                            BleClickerConfig(
                                address = address,
                                name = prefs[BLE_CLICKER_NAME] ?: address,
                                serviceUuid = serviceUuid,
                                characteristicUuid = characteristicUuid
                            )
                        }
                }.launchIn(scope)
        }
    }

    // The mode string is stored as given with no check, and the mirror updates immediately after
    // the write.
    suspend fun setPttMode(mode: String) {
        App.context.settingsDataStore.edit { prefs ->
            prefs[PTT_MODE] = mode
        }
        _pttMode.value = mode
    }

    // Changes only the in-memory flag and never touches the store.
    fun setIsTransmitting(transmitting: Boolean) {
        _isTransmitting.value = transmitting
    }

    // The read-modify-write runs inside a single edit transaction, and adding a key code already
    // in the set changes nothing; the mirror updates through the collector.
    suspend fun addPhysicalPttKey(keyCode: Int) {
        App.context.settingsDataStore.edit { prefs ->
            val currentKeys = prefs[PHYSICAL_PTT_KEYS] ?: emptySet()
            prefs[PHYSICAL_PTT_KEYS] = currentKeys + keyCode.toString()
        }
    }

    // Removing a key code that is not in the set leaves the set unchanged.
    suspend fun removePhysicalPttKey(keyCode: Int) {
        App.context.settingsDataStore.edit { prefs ->
            val currentKeys = prefs[PHYSICAL_PTT_KEYS] ?: emptySet()
            prefs[PHYSICAL_PTT_KEYS] = currentKeys - keyCode.toString()
        }
    }

    // Unlike setPttMode, this does not assign the mirror, which changes only after the collector
    // sees the write.
    suspend fun setShowOnScreenPttButton(enabled: Boolean) {
        App.context.settingsDataStore.edit { prefs ->
            prefs[SHOW_ON_SCREEN_PTT_BUTTON] = enabled
        }
    }

    // Also updates its mirror only through the collector.
    suspend fun setRadioPttBroadcasts(enabled: Boolean) {
        App.context.settingsDataStore.edit { prefs ->
            prefs[RADIO_PTT_BROADCASTS] = enabled
        }
    }

    // Sets only the flag; the code that captures a key is expected to call finish or cancel.
    fun startLearningPttKey() {
        _isLearningPttKey.value = true
    }

    fun cancelLearningPttKey() {
        _isLearningPttKey.value = false
    }

    // The flag clears at once, but the key is persisted later on scope, so this can be called from
    // non-suspending code and returns before the write completes.
    fun finishLearningPttKey(keyCode: Int) {
        _isLearningPttKey.value = false
        scope.launch {
            addPhysicalPttKey(keyCode)
        }
    }

    // Changes only the mirror; without a commit, the next emission from any settings write resets
    // it to the stored value.
    fun updateOutputVolume(value: Float) {
        _outputVolume.value = value
    }

    // Persists only; the collector then sets the mirror to this value, overriding any different
    // value left by update.
    suspend fun commitOutputVolume(value: Float) {
        App.context.settingsDataStore.edit { prefs ->
            prefs[OUTPUT_VOLUME] = value
        }
    }

    // Same update/commit pattern as output volume: this update changes only the mirror.
    fun updateMicVolume(value: Float) {
        _micVolume.value = value
    }

    // Persists the mic gain, which the collector then copies back into the mirror.
    suspend fun commitMicVolume(value: Float) {
        App.context.settingsDataStore.edit { prefs ->
            prefs[MIC_VOLUME] = value
        }
    }

    // Writes, then sets the mirror at once so readers see the change before the collector runs.
    suspend fun setPreferTcpTunnel(enabled: Boolean) {
        App.context.settingsDataStore.edit { prefs ->
            prefs[PREFER_TCP_TUNNEL] = enabled
        }
        _preferTcpTunnel.value = enabled
    }

    // The address is stored as given; when it is absent, reads fall back to
    // RegistryFetcher.DefaultRegistryUrl.
    suspend fun setDirectoryAddress(address: String) {
        App.context.settingsDataStore.edit { prefs ->
            prefs[DIRECTORY_ADDRESS] = address
        }
        _directoryAddress.value = address
    }

    // All four fields are written in one transaction, so the collector never sees a half-written
    // config.
    suspend fun setBleClickerConfig(config: BleClickerConfig) {
        App.context.settingsDataStore.edit { prefs ->
            prefs[BLE_CLICKER_ADDRESS] = config.address
            // The name is stored explicitly; only a missing name falls back to the address on
            // read.
            prefs[BLE_CLICKER_NAME] = config.name
            prefs[BLE_CLICKER_SERVICE_UUID] = config.serviceUuid
            prefs[BLE_CLICKER_CHARACTERISTIC_UUID] = config.characteristicUuid
        }
        _bleClickerConfig.value = config
    }

    // Removes all four keys together, so no leftover field can rebuild a config on the next read.
    suspend fun clearBleClickerConfig() {
        App.context.settingsDataStore.edit { prefs ->
            prefs.remove(BLE_CLICKER_ADDRESS)
            prefs.remove(BLE_CLICKER_NAME)
            prefs.remove(BLE_CLICKER_SERVICE_UUID)
            prefs.remove(BLE_CLICKER_CHARACTERISTIC_UUID)
        }
        _bleClickerConfig.value = null
    }

    // Returns true if versionCode is higher than the last app version that ran.
    // Always records the current versionCode.
    suspend fun isFreshUpdate(currentVersionCode: Int): Boolean {
        // Reads the snapshot first and writes afterwards, so the comparison uses the value from
        // before this run.
        val context = App.context
        // first() takes the store's current snapshot and then stops collecting.
        val prevVersionCode = context.settingsDataStore.data.first()[LAST_SEEN_VERSION_CODE]
        // Records the current version even when it is lower, so after a downgrade the lower code
        // becomes the baseline.
        context.settingsDataStore.edit { prefs ->
            prefs[LAST_SEEN_VERSION_CODE] = currentVersionCode
        }
        // The first run ever has no stored value and returns false; a stored 12 with current 13
        // returns true, and 13 with 13 returns false.
        return prevVersionCode != null && prevVersionCode < currentVersionCode
    }

}
