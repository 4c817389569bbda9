package com.obberio.cq.input

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import com.obberio.cq.App
import com.obberio.cq.audio.CwSoundPlayer
import com.obberio.cq.data.BleClickerConfig
import com.obberio.cq.data.MumbleRepositoryFactory
import com.obberio.cq.data.SettingsRepository
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Manages pairing and stable reconnection with a BLE keyboard/clicker.
 *
 * Design goal — the phone keeps the clicker attached like a BT keyboard:
 *  - While paired, the phone holds a [BluetoothDevice.connectGatt] connection open with
 *    autoConnect=true, so Android itself reconnects every time the clicker is powered on or
 *    comes back in range. Notifications on the chosen button characteristic stay subscribed
 *    across reconnects (the CCCD subscribe is re-issued on each new connection).
 *  - A ~15 s watchdog rebuilds the connectGatt whenever the link has stayed down longer than
 *    a minute.
 *
 * - Pairing: connectGatt + discoverServices, first notification wins, persisted.
 */
object BleClickerManager {
    private const val TAG = "BleClickerManager"

    // Standard GATT services that aren't the keypad button — ignore them during discovery.
    private val IGNORED_SERVICE_UUIDS = setOf(
        "00001800-0000-1000-8000-00805f9b34fb", // GAP
        "00001801-0000-1000-8000-00805f9b34fb", // GATT
        "00001812-0000-1000-8000-00805f9b34fb", // Human Interface Device
        "0000180a-0000-1000-8000-00805f9b34fb", // Device Information
        "0000180f-0000-1000-8000-00805f9b34fb", // Battery
    )

    /**
     * SupervisorJob keeps a failing child, such as a settings write, from cancelling the watchdog
     * loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // ── Connection liveness + watchdog ────────────────────────────────────────

    private val CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /** Delay before retrying after a pairing-attempt connection dies. */
    private const val RECONNECT_DELAY_MS = 2000L

    /** How long the link may stay down before the watchdog rebuilds the GATT. */
    private const val STALE_LINK_MS = 60000L

    /** How often the watchdog checks the auto-reconnect connection. */
    private const val WATCHDOG_INTERVAL_MS = 15000L

    private var watchdog: Job? = null

    // ── State flows ───────────────────────────────────────────────────────────

    private val _pairingState = MutableStateFlow<BleClickerPairingState>(BleClickerPairingState.Idle)
    val pairingState: StateFlow<BleClickerPairingState> = _pairingState

    /** Reconnect outcomes for paired clickers. Replay 0 — late collectors must not re-play old events. */
    private val _connectionEvents = MutableSharedFlow<BleClickerConnectionEvent>(extraBufferCapacity = 1)
    val connectionEvents: SharedFlow<BleClickerConnectionEvent> = _connectionEvents

    // ── Pairing ───────────────────────────────────────────────────────────────

    /** Returns bonded BLE devices available as pairing candidates. */
    fun bondedCandidateDevices(context: Context): List<BluetoothDevice> {
        if (!hasConnectPermission(context)) return emptyList()
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager)
            .adapter
        return adapter?.bondedDevices
            ?.filter { it.type == BluetoothDevice.DEVICE_TYPE_LE || it.type == BluetoothDevice.DEVICE_TYPE_DUAL }
            ?: emptyList()
    }

    /**
     * Opens a direct connection to [device] and starts waiting for button input.
     * The first notification received confirms the clicker is the right one.
     */
    fun startPairing(context: Context, device: BluetoothDevice) {
        if (!hasConnectPermission(context)) {
            _pairingState.value = BleClickerPairingState.Failed("Bluetooth permission not granted")
            return
        }
        closeGatt()
        // The name can be null, so the address serves as the display name.
        val deviceName = device.name ?: device.address
        _pairingState.value = BleClickerPairingState.Connecting(deviceName)
        // This resets the stale timer so the watchdog measures from this connect attempt, not an
        // older drop.
        markLink(up = false)
        // A direct (non-autoConnect) connection tries right away and reports a disconnect on
        // failure, which surfaces as Failed.
        gatt = device.connectGatt(
            context.applicationContext, /* autoConnect = */ false, ClickerCallback(deviceName, isPairing = true),
            BluetoothDevice.TRANSPORT_LE,
        )
    }

    /** Cancels any in-progress pairing attempt. */
    fun cancelPairing() {
        closeGatt()
        _pairingState.value = BleClickerPairingState.Idle
    }

    private fun closeGatt() {
        // Nulling gatt after close lets connectIfConfigured open a fresh connection later.
        gatt?.disconnect()
        gatt?.close()
        gatt = null
    }

    // ── Unpairing ─────────────────────────────────────────────────────────────

    /** Clears the saved clicker config from persistence. */
    fun forgetClicker() {
        closeGatt()
        _pairingState.value = BleClickerPairingState.Idle
        scope.launch { SettingsRepository.clearBleClickerConfig() }
    }

    // ── Auto-connect at startup ───────────────────────────────────────────────

    /**
     * Reads the saved BLE clicker config and opens a managed auto-reconnect GATT connection if
     * not already connected.
     */
    @Synchronized // the watchdog and a delayed retry may call this at once
    fun connectIfConfigured(context: Context) {
        // A pairing attempt also sets gatt, so startup reconnects never replace an in-progress
        // pairing connection.
        if (gatt != null) return // already connected or connecting
        if (!hasConnectPermission(context)) {
            Log.w(TAG, "connectIfConfigured: no BLUETOOTH_CONNECT permission")
            return
        }
        val config = SettingsRepository.bleClickerConfig.value ?: return
        startWatchdog()
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager)
            .adapter
        // Only a bonded device with the saved address is used. If none is found, the watchdog
        // retries every tick.
        val device = adapter?.bondedDevices?.firstOrNull { it.address == config.address }
        if (device == null) {
            Log.w(TAG, "connectIfConfigured: ${config.name} is not bonded " +
                "(adapter on: ${adapter?.isEnabled})")
            return
        }
        Log.i(TAG, "connectIfConfigured: opening autoConnect GATT to ${config.name}")
        markLink(up = false)
        // autoConnect=true: Android reconnects on its own whenever the clicker advertises —
        // on power-on, after wake from sleep, or when it comes back in range.
        gatt = device.connectGatt(context.applicationContext, /* autoConnect = */ true, ClickerCallback(config.name, isPairing = false), BluetoothDevice.TRANSPORT_LE,
        )
    }

    // ── Connection watchdog ───────────────────────────────────────────────────

    private fun markLink(up: Boolean) {
        linkUp = up
        // elapsedRealtime is monotonic and counts deep sleep, so wall-clock changes cannot trigger
        // or suppress a rebuild.
        linkChangedAt = SystemClock.elapsedRealtime()
    }

    /**
     * Periodic watchdog: if the auto-reconnect GATT hasn't re-linked for longer than
     * [STALE_LINK_MS], assume the underlying connection is dead and rebuild it.
     */
    private fun startWatchdog() {
        // connectIfConfigured calls this from inside the loop, so this guard keeps only one
        // watchdog running.
        if (watchdog?.isActive == true) return
        watchdog = scope.launch {
            while (true) {
                delay(WATCHDOG_INTERVAL_MS)
                val g = gatt
                // The stale timer counts from the last markLink. With 15 s ticks and a 60 s limit,
                // a rebuild happens 60–75 s after the link went down or the connect attempt began.
                if (g != null && !linkUp &&
                    SystemClock.elapsedRealtime() - linkChangedAt > STALE_LINK_MS
                ) {
                    Log.w(TAG, "watchdog: link down past the stale limit, rebuilding GATT")
                    closeGatt()
                }
                // This runs on every tick and does nothing while a GATT exists. It also retries
                // when the clicker wasn't bonded or permission was missing on the previous tick.
                connectIfConfigured(App.context)
            }
        }
    }

    // ── Internals ─────────────────────────────────────────────────────────────

    private class ClickerCallback(
        private val deviceName: String,
        private val isPairing: Boolean,
    ) : BluetoothGattCallback() {

        override fun onConnectionStateChange(target: BluetoothGatt, status: Int, newState: Int) {
            Log.i(TAG, "onConnectionStateChange($deviceName) status=$status newState=$newState")
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    // Callbacks from a GATT that was closed or replaced can still arrive, so only
                    // the current managed instance updates link state.
                    if (target === gatt) markLink(up = true)
                    target.discoverServices()
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    if (target === gatt) markLink(up = false)
                    // The pairing link usually drops after confirmation. This check keeps that
                    // drop from overwriting Success with Failed.
                    if (isPairing && _pairingState.value !is BleClickerPairingState.Success) {
                        _pairingState.value = BleClickerPairingState.Failed("Connection lost")
                    }
                    if (!isPairing) {
                        _connectionEvents.tryEmit(BleClickerConnectionEvent(deviceName = deviceName, connected = false))
                    }
                    // Only the current GATT reacts here. A stale instance's disconnect must not
                    // re-arm or null out a newer connection.
                    if (target === gatt && !isPairing) {
                        // autoConnect connection dropped; re-assert the autoconnect intent so the
                        // stack reconnects when the clicker reappears.
                        val rearmed = target.connect()
                        Log.i(TAG, "re-armed autoConnect for $deviceName: $rearmed")
                    } else if (target === gatt) {
                        // Pairing-attempt connection died — clean up and retry shortly.
                        target.close()
                        gatt = null
                        scope.launch {
                            delay(RECONNECT_DELAY_MS)
                            connectIfConfigured(App.context)
                        }
                    }
                }
            }
        }

        override fun onServicesDiscovered(target: BluetoothGatt, status: Int) {
            val candidate = findCandidate(target)
            if (candidate == null) {
                if (isPairing) {
                    _pairingState.value = BleClickerPairingState.Failed(
                        "No compatible button service found on this device",
                    )
                    target.disconnect()
                }
                // Auto-reconnect with no candidate: leave the autoConnect connection to retry.
                return
            }
            // This is re-issued on every connection, so notifications resume after each
            // autoConnect reconnect.
            subscribe(target, candidate)
            if (isPairing) {
                _pairingState.value = BleClickerPairingState.WaitingForPress(deviceName)
            } else {
                _connectionEvents.tryEmit(BleClickerConnectionEvent(deviceName = deviceName, connected = true))
            }
        }

        override fun onCharacteristicChanged(target: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // Every notification is routed, including the confirming press during pairing. A null
            // value counts as a release.
            routeButtonEvent(characteristic.value ?: ByteArray(0))
            // confirmedOnce belongs to this callback, and each startPairing creates a new one. So
            // only the first press per attempt persists the config, recording the service and
            // characteristic that notified.
            if (isPairing && !confirmedOnce) {
                confirmedOnce = true
                Log.i(TAG, "Confirmed press from $deviceName on ${characteristic.uuid}")
                _pairingState.value = BleClickerPairingState.Success(deviceName)
                CwSoundPlayer.playConnected()
                scope.launch {
                    SettingsRepository.setBleClickerConfig(
                        BleClickerConfig(
                            address = target.device.address,
                            name = deviceName,
                            serviceUuid = characteristic.service.uuid.toString(),
                            characteristicUuid = characteristic.uuid.toString(),
                        ),
                    )
                }
            }
        }

        private var confirmedOnce = false
    }

    private fun findCandidate(gatt: BluetoothGatt): BluetoothGattCharacteristic? {
        // The first notify- or indicate-capable characteristic outside the ignored services wins,
        // in the order the stack reports them. No services gives null.
        gatt.services.forEach { service ->
            if (service.uuid.toString() in IGNORED_SERVICE_UUIDS) return@forEach
            service.characteristics.forEach { char ->
                if ((char.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 ||
                    (char.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                ) {
                    return char
                }
            }
        }
        return null
    }

    private fun subscribe(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        gatt.setCharacteristicNotification(characteristic, true)
        // Without a CCCD, only local notification routing is enabled and no descriptor write is
        // sent.
        val cccd = characteristic.getDescriptor(CCCD_UUID) ?: return
        // Notify is preferred when the characteristic supports both notify and indicate.
        cccd.value = if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        } else {
            BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        }
        gatt.writeDescriptor(cccd)
    }

    private fun routeButtonEvent(value: ByteArray) {
        val repo = MumbleRepositoryFactory.instance
        // A non-empty value whose first byte is nonzero means pressed. For example, [0x01]
        // presses, while [0x00] or an empty value releases.
        if (value.isNotEmpty() && value[0] != 0.toByte()) {
            repo.onPttButtonPressed()
        } else {
            repo.onPttButtonReleased()
        }
    }

    /**
     * Below Android 12, BLUETOOTH_CONNECT does not exist and the check always passes.
     */
    private fun hasConnectPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED

    // ── Watchdog state + configuration ────────────────────────────────────────

    /** Managed auto-reconnect GATT for a saved clicker (null = no clicker / not paired). */
    @Volatile
    private var gatt: BluetoothGatt? = null

    /** Whether the managed GATT link is currently up. */
    @Volatile
    private var linkUp = false

    /** SystemClock.elapsedRealtime() when [linkUp] last changed. */
    @Volatile
    private var linkChangedAt = 0L
}
