/*
 * Shows a fixed, scrollable help page: each entry in helpTopics is a title and body pair, and
 * HelpScreen lays the entries out in a lazy column under a top bar with a back button. HelpScreen
 * handles the page layout and spacing, and it passes each topic to HelpTopicItem, which draws one
 * heading with its text below. No state is kept. The only input is the back button, which calls
 * the onBack lambda passed in by the caller.
 */
package com.obberio.cq.ui.help

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Entries appear on screen in the order of this list. Each HelpTopic is built from a title string
 * followed by a body string.
 */
internal val helpTopics = listOf(
    HelpTopic(
        "Joining a server",
        "Tap a server on the Connections screen. The first time, you'll enter a name and callsign; after that, CQ remembers it and connects straight in.",
    ),
    HelpTopic(
        "Talking",
        "Hold the big PTT button to talk. In PTT settings, you can switch to Toggle mode instead, so one tap starts talking and another tap stops -- no holding required.",
    ),
    HelpTopic(
        "Speaker and microphone",
        "Long-press the speaker or microphone icon on the call screen for volume, mute, and (on the microphone) a real Echo Test that plays your own voice back to you.",
    ),
    HelpTopic(
        "Talking to one person privately",
        "Tap the Users icon to see everyone on the channel. Long-press a name and confirm to step into a private, one-on-one conversation -- the rest of the channel won't hear it. Tap \"Return to Main Channel\" to rejoin everyone.",
    ),
    HelpTopic(
        "Sharing photos",
        "Use the photo button on the call screen to share a picture with the whole channel, or just your private conversation partner if you're in one-on-one. Shared photos are automatically removed after 24 hours.",
    ),
    HelpTopic(
        "Physical and Bluetooth PTT buttons",
        "In PTT settings, \"Physical PTT Buttons\" lets you assign a volume key or a paired Bluetooth clicker as a PTT button -- press and hold the button you want to use when prompted.",
    ),
    HelpTopic(
        "Morse code cues",
        "CQ plays real Morse code tones for launch (\"CQ\"), exit (\"73\"), and connecting or disconnecting from a channel -- a nod to ham radio, not just a notification beep.",
    ),
)

/**
 * Static, in-app help: a plain scrollable reference of how CQ's main
 * features work.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HelpScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    // Scaffold passes its content the padding taken by the top bar. Applying that padding to the
    // column keeps the first topic from being drawn under the app bar.
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text("How CQ works") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The icon has no visible label, so this description is what screen
                        // readers announce for the back button.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            // spacedBy also puts its 24dp gap after this 8dp spacer, so the first topic starts
            // 32dp below the top bar.
            item {
                Spacer(modifier = Modifier.height(8.dp))
            }
            // No key is given, so items are identified by their position, which holds because the
            // list never changes.
            items(helpTopics) { topic ->
                HelpTopicItem(topic = topic)
            }
            // With the 24dp gap before it, this spacer leaves 48dp of empty space after the last
            // topic.
            item { Spacer(modifier = Modifier.height(24.dp)) }
        }
    }
}

/**
 * Draws one topic as a title with its body text 4dp below it.
 */
@Composable
internal fun HelpTopicItem(topic: HelpTopic, modifier: Modifier = Modifier) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            topic.title,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.fillMaxWidth().semantics { heading() },
        )
        Text(
            topic.body,
            fontSize = 15.sp,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.85f),
        )
    }
}
