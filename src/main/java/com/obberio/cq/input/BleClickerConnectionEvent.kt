package com.obberio.cq.input

/** Emitted when a paired clicker connects or disconnects. */
data class BleClickerConnectionEvent(
    val deviceName: String,
    val connected: Boolean
)
