/*
 * Copies each channel message string into the shared last-channel-event state, replacing the
 * previous one.
 */
package com.obberio.cq.ui.connect

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class LastChannelMessageCollector(
    private val lastChannelEvent: MutableState<LastChannelEvent?>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Only one trailing period is dropped, and any message containing "joined" counts as
        // positive, so "Someone joined." becomes "Someone joined", positive.
        lastChannelEvent.value =
            LastChannelEvent(
                text = value.removeSuffix("."),
                isPositive = value.contains("joined"),
            )
    }
}
