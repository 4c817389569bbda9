/*
 * Supplies the help screen's composable pieces as reusable lambdas: a back-arrow icon, a
 * heading-marked title and a scrollable body that renders `helpTopics`. The body applies the
 * padding it receives, then picks its layout from the current orientation: two equal-width columns
 * in landscape, or a single column otherwise.
 */
package com.obberio.cq.ui.help

import android.content.res.Configuration
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Each lambda is created once with the object, so every access returns the same instance.
 */
object ComposableSingletons {
    val navigateUpIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Navigate up")
    }
    /**
     * The `heading()` semantics let accessibility services announce the title as a heading.
     */
    val helpTitle: @Composable () -> Unit = {
        Text(text = "Help", modifier = Modifier.semantics { heading() })
    }
    /**
     * The incoming padding sits before `verticalScroll`, so it stays outside the scrolled area;
     * the 16dp padding after it scrolls with the content.
     */
    val helpContent: @Composable (padding: PaddingValues) -> Unit = { innerPadding ->
        val isLandscape =
            LocalConfiguration.current.orientation ==
                Configuration.ORIENTATION_LANDSCAPE
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(innerPadding)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Orientation comes from `LocalConfiguration`, so rotating the device switches between
            // the two layouts.
            if (isLandscape) {
                // Pairs topics into rows; for example, five topics give rows of 2, 2 and 1.
                helpTopics.chunked(2).forEach { rowTopics ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(24.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // With equal weights, each topic gets half of the row width left after the
                        // 24dp gap.
                        rowTopics.forEach { topic ->
                            HelpTopicItem(topic, Modifier.weight(1f))
                        }
                        // Empty cell keeps a lone topic at half the row width.
                        if (rowTopics.size == 1) {
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start,
                            ) {}
                        }
                    }
                }
            } else {
                // In portrait, each topic spans the full width, with 20dp between topics.
                helpTopics.forEach { topic ->
                    HelpTopicItem(topic)
                }
            }
        }
    }
}
