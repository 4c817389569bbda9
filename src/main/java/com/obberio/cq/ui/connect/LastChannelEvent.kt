package com.obberio.cq.ui.connect

/**
 * Pairs the event text with isJoin, which is true when the event is a join.
 */
internal data class LastChannelEvent(
    val text: String,
    val isJoin: Boolean
)
