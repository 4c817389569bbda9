package com.obberio.cq.ui.connect

import androidx.compose.foundation.gestures.PressGestureScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * Starts the arm job and waits for the press to end; if the press ends
 * before the arm delay, the arm job is cancelled.
 */
internal suspend fun CoroutineScope.awaitPttRelease(
    pressScope: PressGestureScope,
    armed: Ref.BooleanRef,
    onSetTransmitting: (Boolean) -> Unit,
) {
    val armJob = launch { armPttJob(armed, onSetTransmitting) }
    pressScope.tryAwaitRelease()
    // Cancelling after the delay has elapsed has no effect; turning transmitting off is the
    // caller's job.
    armJob.cancel()
}
