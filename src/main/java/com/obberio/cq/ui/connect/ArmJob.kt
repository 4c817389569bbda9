package com.obberio.cq.ui.connect

import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

/**
 * Delays [PTT_ARM_DELAY], then marks the press as [armed] and turns
 * transmitting on. Cancelled by the caller if the press releases first.
 *
 * The [armed] ref is written before [onSetTransmitting] is called.
 */
internal suspend fun armPttJob(armed: Ref.BooleanRef, onSetTransmitting: (Boolean) -> Unit) {
    // Cancelling during this delay skips both steps below, so a short press never transmits.
    delay(PTT_ARM_DELAY)
    armed.element = true
    onSetTransmitting(true)
}
