package com.obberio.cq.ui.connect

/**
 * Pairs the event text with isPositive, which is true when the event is a join.
 */
internal data class LastChannelEvent(
    val text: String,
    val isPositive: Boolean
)
