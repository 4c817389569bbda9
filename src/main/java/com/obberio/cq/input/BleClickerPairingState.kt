/*
 * Defines the closed set of states a clicker pairing attempt can be in, each carrying the device
 * name or, on failure, a reason.
 */
package com.obberio.cq.input

/** State machine for the clicker pairing flow. */
sealed interface BleClickerPairingState {
    data object Idle : BleClickerPairingState
    data class Connecting(val deviceName: String) : BleClickerPairingState
    data class WaitingForPress(val deviceName: String) : BleClickerPairingState
    data class Success(val deviceName: String) : BleClickerPairingState
    data class Failed(val reason: String) : BleClickerPairingState
}
