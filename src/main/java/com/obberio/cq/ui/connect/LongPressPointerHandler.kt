/*
 * Builds a pointer handler in which only long presses reach the callback; plain taps trigger
 * nothing.
 */
package com.obberio.cq.ui.connect

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

internal fun longPressPointerHandler(onLongPress: () -> Unit): PointerInputEventHandler = PointerInputEventHandler {
    detectTapGestures(onLongPress = { onLongPress() })
}
