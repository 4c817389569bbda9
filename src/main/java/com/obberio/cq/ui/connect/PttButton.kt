/*
 * Draws a round push-to-talk button whose colour and label follow the transmit state, and turns
 * touches into PTT calls. The mode string picks the gesture: in "push" mode each press goes to
 * handlePttPress with a callback into onPress, and in any other mode each tap calls onToggle.
 * Before laying out the button it builds a ShortLongPressViewConfiguration from the inherited
 * LocalViewConfiguration and provides it to its own content, so the gesture detector below reads
 * that configuration instead.
 */
package com.obberio.cq.ui.connect

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.obberio.cq.theme.cqNavy
import com.obberio.cq.theme.cqOrange

/** The PTT button's colour while transmitting; also the accent of PTT switches. */
val pttGreen = Color(0xFF2E9E4F)

/** How long a "push" press must be held before transmitting starts, in ms. */
internal const val PTT_ARM_DELAY = 150L

/**
 * The round push-to-talk button. In "push" mode [onPress] gets true once the press has lasted
 * [PTT_ARM_DELAY] and false on release (a shorter tap sends nothing); any other mode calls
 * [onToggle] on each tap.
 */
@Composable
fun PttButton(
    mode: String,
    isTransmitting: Boolean,
    talkingUserName: String?,
    onPress: (Boolean) -> Unit,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The gesture blocks outlive recompositions, so they read the latest callbacks through these.
    val currentOnPress by rememberUpdatedState(onPress)
    val currentOnToggle by rememberUpdatedState(onToggle)
    // Any mode string other than exactly "push", including an unknown one, gets toggle behaviour.
    val push = mode == "push"
    // The order sets the priority: your own transmission beats another speaker, which beats the
    // idle hint. With isTransmitting true and talkingUserName also set, the label is "TALKING",
    // and the background colour below follows the same order.
    val label = when {
        isTransmitting -> "TALKING"
        talkingUserName != null -> "$talkingUserName is talking"
        push -> "HOLD TO TALK"
        else -> "TAP TO TALK"
    }
    val baseConfiguration = LocalViewConfiguration.current
    // Keyed on the inherited configuration, so the wrapper is rebuilt only when that changes and
    // not on every recomposition.
    val configuration = remember(baseConfiguration) { ShortLongPressViewConfiguration(baseConfiguration) }
    CompositionLocalProvider(LocalViewConfiguration provides configuration) {
        Box(
            contentAlignment = Alignment.Center,
            modifier = modifier
                .clip(CircleShape)
                .background(if (isTransmitting) pttGreen else if (talkingUserName != null) cqOrange else cqNavy)
                .pointerInput(push) {
                    if (push) {
                        detectTapGestures(onPress = { offset -> handlePttPress(offset) { currentOnPress(it) } })
                    } else {
                        detectTapGestures(onTap = { currentOnToggle() })
                    }
                }
                .semantics(mergeDescendants = true) {
                    role = Role.Button
                    contentDescription = "Push to talk"
                },
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Decorative, since the merged node above already carries the description.
                Icon(Icons.Default.Mic, contentDescription = null, tint = Color.White, modifier = Modifier.size(48.dp))
                Text(label, color = Color.White, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 12.dp))
            }
        }
    }
}
