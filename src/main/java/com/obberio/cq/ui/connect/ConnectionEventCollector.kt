/*
 * Turns each clicker connection event into the shared last-channel-event state, replacing whatever
 * was shown before.
 */
package com.obberio.cq.ui.connect

import androidx.compose.runtime.MutableState
import com.obberio.cq.input.BleClickerConnectionEvent
import kotlinx.coroutines.flow.FlowCollector

internal class ConnectionEventCollector(
    private val lastChannelEvent: MutableState<LastChannelEvent?>,
) : FlowCollector<BleClickerConnectionEvent> {
    override suspend fun emit(value: BleClickerConnectionEvent) {
        val state = if (value.connected) "connected" else "disconnected"
        // A device named Clicker yields "Clicker connected" marked positive on connect, and
        // "Clicker disconnected" not positive on disconnect.
        lastChannelEvent.value = LastChannelEvent(
            text = "${value.deviceName} $state",
            isPositive = value.connected,
        )
    }
}
