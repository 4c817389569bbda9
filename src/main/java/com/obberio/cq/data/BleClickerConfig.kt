/*
 * Identifies a Bluetooth LE clicker by address, display name, service and characteristic.
 */
package com.obberio.cq.data

data class BleClickerConfig(
    val address: String,
    val name: String,
    val serviceUuid: String,
    val characteristicUuid: String
)
