/*
 * Wraps a Compose ViewConfiguration; every other getter reads the wrapped instance on each access,
 * so those values follow it, while the long-press timeout is a fixed constant.
 */
package com.obberio.cq.ui.connect

import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.unit.DpSize

/**
 * Delegates to [original] for every threshold except [longPressTimeoutMillis],
 * which is shortened to 250 ms.
 */
internal class ShortLongPressViewConfiguration(
    private val original: ViewConfiguration
) : ViewConfiguration {
    /**
     * Stored once at construction and never read from original, so the wrapped instance's own
     * long-press timeout has no effect here.
     */
    override val longPressTimeoutMillis: Long = 250L
    override val doubleTapMinTimeMillis: Long
        get() = original.doubleTapMinTimeMillis
    override val doubleTapTimeoutMillis: Long
        get() = original.doubleTapTimeoutMillis
    override val handwritingGestureLineMargin: Float
        get() = original.handwritingGestureLineMargin
    override val handwritingSlop: Float get() = original.handwritingSlop
    override val maximumFlingVelocity: Float
        get() = original.maximumFlingVelocity
    override val minimumFlingVelocity: Float
        get() = original.minimumFlingVelocity
    override val minimumTouchTargetSize: DpSize
        get() = original.minimumTouchTargetSize
    override val touchSlop: Float
        get() = original.touchSlop
}
