package com.obberio.cq.ui.push

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics

/**
 * Shared composable lambdas used by the push notifications screen.
 */
internal object ComposableSingletonsPushScreen {
  /**
   * Screen title, marked as a heading for accessibility.
   */
  val title: @Composable () -> Unit = {
    Text("Push Notifications", modifier = Modifier.semantics { heading() })
  }

  /**
   * Back arrow shown as the navigation icon.
   */
  val navigationIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Navigate up")
  }
}
