package com.obberio.cq.ui

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.obberio.cq.audio.CwSoundPlayer
import com.obberio.cq.data.MumbleRepositoryFactory

/**
 * What "Exit CQ" runs: the "73" cue, the shared connection disconnected and its repository
 * cleaned up, then the activity finished.
 */
@Composable
fun rememberExitCq(): () -> Unit {
    val activity = LocalContext.current as? Activity
    return remember(activity) {
        {
            CwSoundPlayer.play73()
            MumbleRepositoryFactory.cleanup()
            activity?.finish()
        }
    }
}
