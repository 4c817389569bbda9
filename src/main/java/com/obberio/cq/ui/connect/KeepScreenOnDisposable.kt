package com.obberio.cq.ui.connect

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

/**
 * [DisposableEffectResult] that turns keep-screen-on off when disposed.
 */
internal class KeepScreenOnDisposable(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        // This sets false even if keep-screen-on was enabled elsewhere.
        view.keepScreenOn = false
    }
}
