/*
 * Drives the Connections tab and the join form against listings served by a DirectoryStandIn. One
 * test checks how listed servers are labelled and that the join form rejects a blank name and can
 * exit the app; the other adds a server by hand, then joins a live murmurd listing and checks the
 * name the app connects under. Saved servers are deleted before each test so taps open the join
 * form, and the repository is cleaned up after.
 */
package com.obberio.cq.ui.connections

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.obberio.cq.DirectoryStandIn
import com.obberio.cq.MainActivity
import com.obberio.cq.TestServers
import com.obberio.cq.data.AppDatabase
import com.obberio.cq.data.MumbleRepositoryFactory
import com.obberio.cq.data.SettingsRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ConnectionsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    // Other tests in this JVM may have saved credentials for these servers.
    @Before fun setUp() = runBlocking { AppDatabase.getDatabase(rule.activity).savedServerDao().deleteAll() }

    /**
     * Ends the connection the join test made, so it does not carry into a later test.
     */
    @After fun tearDown() = MumbleRepositoryFactory.cleanup()

    /** Serves the listings as the directory and points the app at it. */
    private fun directory(vararg listings: String) =
        DirectoryStandIn(mapOf("/servers" to listings.joinToString(",", "[", "]").toByteArray()))
            .also { runBlocking { SettingsRepository.setDirectoryAddress(it.address) } }

    @Test
    fun directoryServersShowAndOneWithoutCredentialsOpensJoin() = directory(
        """{"domain":"alpha.example","description":"Alpha Net","voice":{"host":"voice.alpha.example","port":64740}}""",
        """{"domain":"bravo.example"}""",
    ).use {
        rule.waitUntilAtLeastOneExists(hasText("Alpha Net"), 10_000)
        rule.onNodeWithText("voice.alpha.example:64740").assertExists()
        // No description: listed under its domain, on the default port.
        rule.onNodeWithText("bravo.example:64738").assertExists().performClick()

        rule.waitUntilAtLeastOneExists(hasText("Callsign or nickname"), 10_000)
        // The join form names the server by its domain.
        rule.onNodeWithText("bravo.example").assertExists()
        rule.onNodeWithText("Callsign or nickname").performTextInput("w1aw")
        // A first name of only spaces leaves Join disabled even with a callsign filled in, so
        // blank input counts as empty.
        rule.onNodeWithText("First name").performTextInput("  ")
        rule.onNodeWithText("Join").assertIsNotEnabled()
        rule.onNodeWithText("Exit CQ").performClick()
        // Exit CQ finishes the activity.
        assertTrue(rule.activity.isFinishing)
    }

    @Test
    fun addedServerShowsAndJoinOpensTheCallScreen() = directory(
        """{"domain":"localhost","description":"Join Test","voice":{"host":"localhost","port":${TestServers.mumblePort}}}""",
    ).use {
        rule.onNodeWithText("Add server").performClick()
        rule.onNodeWithText("Name").performTextInput("Home Net")
        rule.onNodeWithText("Host").performTextInput("home.example")
        // Save stays disabled with only name and host; it is enabled once Username is filled.
        rule.onNodeWithText("Save").assertIsNotEnabled()
        rule.onNodeWithText("Username").performTextInput("K1ABC")
        // Scrolled to before the click, since Save may be off-screen.
        rule.onNodeWithText("Save").assertIsEnabled().performScrollTo().performClick()
        // The added server is listed with the default port 64738, since no port was entered.
        rule.waitUntilAtLeastOneExists(hasText("home.example:64738"), 10_000)
        rule.onNodeWithText("Home Net").assertExists()

        rule.waitUntilAtLeastOneExists(hasText("Join Test"), 10_000)
        rule.onNodeWithText("Join Test").performClick()
        rule.waitUntilAtLeastOneExists(hasText("First name"), 10_000)
        // Spaces around both fields and odd letter case in the first name are entered on purpose;
        // the check below expects them trimmed, the first name capitalised and the callsign
        // upper-cased.
        rule.onNodeWithText("First name").performTextInput(" mARY ")
        rule.onNodeWithText("Callsign or nickname").performTextInput("w1aw ")
        rule.onNodeWithText("Join").performClick()

        // The call screen connects as "Mary-W1AW".
        rule.waitUntilAtLeastOneExists(hasContentDescription("Users"), 10_000)
        val repository = MumbleRepositoryFactory.instance
        // Matching the session id as well as the name shows it is this app's own user, not another
        // one with the same name.
        rule.waitUntil(20_000) {
            repository.users.value.any { it.name == "Mary-W1AW" && it.sessionId == repository.mySessionId.value }
        }
    }
}
