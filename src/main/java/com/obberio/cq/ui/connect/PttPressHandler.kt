package com.obberio.cq.ui.connect

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.coroutineScope
import kotlin.jvm.internal.Ref

internal suspend fun PressGestureScope.handlePttPress(
    offset: Offset,
    onSetTransmitting: (Boolean) -> Unit,
) {
    val armed = Ref.BooleanRef()
    // coroutineScope waits for the arm job to finish or cancel, so armed is settled before it is
    // read.
    coroutineScope {
        awaitPttRelease(this@handlePttPress, armed, onSetTransmitting)
    }
    // Transmitting was only turned on if the arm delay elapsed; turn it off
    // now that the press has ended.
    if (armed.element) {
        onSetTransmitting(false)
    }
}
