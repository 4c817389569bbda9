/*
 * Opens Settings and, for each row, taps it, checks a text only its screen shows, goes back
 * through the activity's dispatcher and checks the list is shown again.
 */
package com.obberio.cq.ui.settings

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.obberio.cq.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun eachRowOpensItsScreenAndBackReturns() {
        rule.onNodeWithText("Settings").performClick()
        listOf(
            "Push to Talk" to "Show on-screen PTT button",
            "Push notifications" to "Push notifications for server alerts and updates",
            "Help" to "Joining a server",
            "About" to "Check for updates",
        ).forEach { (row, shown) ->
            // Robolectric's screen is small (320x470 dp): rows and texts may need scrolling to.
            rule.onNodeWithText(row).performScrollTo().performClick()
            // Exact text match, so the marker is not confused with the row label that starts the
            // same way.
            rule.onNodeWithText(shown).performScrollTo().assertIsDisplayed()
            // onBackPressed must run on the UI thread, hence runOnUiThread.
            rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
            // The Push notifications row serves as the marker that the settings list is back.
            rule.onNodeWithText("Push notifications").performScrollTo().assertIsDisplayed()
        }
    }
}
