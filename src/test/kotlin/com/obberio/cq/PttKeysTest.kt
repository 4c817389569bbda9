/*
 * Joins a live murmurd server through the real MainActivity, teaches the app the volume-down key
 * as a PTT button, checks the key in push and toggle modes on the call screen, then removes it.
 * The server comes from a DirectoryStandIn listing the murmurd host and port from TestServers. Key
 * events all go through volumeDown, which reports whether the activity consumed them.
 * ShadowKeyCodeNames makes key names come from the KEYCODE_ constants rather than bare numbers.
 * tearDown resets the shared learning state and repository, which outlive a single test.
 */
package com.obberio.cq

import android.view.KeyEvent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.obberio.cq.data.AppDatabase
import com.obberio.cq.data.MumbleConnectionState
import com.obberio.cq.data.MumbleRepositoryFactory
import com.obberio.cq.data.SettingsRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowKeyCodeNames::class])
class PttKeysTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Runs even after a failed assertion, so a key-learning session left open in the dialog, or a
     * live connection, does not carry into the next test in this JVM.
     */
    @After fun tearDown() {
        SettingsRepository.cancelLearningPttKey()
        MumbleRepositoryFactory.cleanup()
    }

    /** Sends a volume-down event through the activity; true when the activity consumed it. */
    private fun volumeDown(action: Int): Boolean {
        // dispatchKeyEvent has to run on the UI thread, so its result is carried out through this
        // local; callers assert on it: true for a bound or learning key, false once the key is
        // unbound.
        var consumed = false
        rule.runOnUiThread { consumed = rule.activity.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_VOLUME_DOWN)) }
        return consumed
    }

    /** Call screen menu -> PTT settings -> the physical buttons dialog. */
    private fun openPhysicalButtons() {
        // Each target only appears after the previous click, so the three steps must run in this
        // order, starting from the call screen.
        rule.onNodeWithContentDescription("More").performClick()
        rule.onNodeWithText("PTT settings").performClick()
        rule.onNodeWithText("Physical PTT Buttons").performClick()
    }

    @Test
    fun learnedVolumeDownTalksOnTheCallScreenAndIsRemoved() {
        // With saved credentials a tap on the listing would connect straight in and skip the join
        // form, so the First name wait below would time out.
        runBlocking { AppDatabase.getDatabase(rule.activity).savedServerDao().deleteAll() }
        val listing = """[{"domain":"keys.example","description":"PTT Keys",""" +
            """"voice":{"host":"${TestServers.mumbleHost}","port":${TestServers.mumblePort}}}]"""
        // The directory is only needed until Join is pressed; use stops its HTTP server when the
        // block ends.
        DirectoryStandIn(mapOf("/servers" to listing.toByteArray())).use { directory ->
            runBlocking { SettingsRepository.setDirectoryAddress(directory.address) }
            rule.waitUntilAtLeastOneExists(hasText("PTT Keys"), 10_000)
            rule.onNodeWithText("PTT Keys").performClick()
            rule.waitUntilAtLeastOneExists(hasText("First name"), 10_000)
            rule.onNodeWithText("First name").performTextInput("Keys")
            rule.onNodeWithText("Callsign or nickname").performTextInput("k1ptt")
            rule.onNodeWithText("Join").performClick()
        }
        val repository = MumbleRepositoryFactory.instance
        // The menu is opened only after the repository reports Connected, so the PTT checks run
        // against a live session.
        rule.waitUntil(20_000) { repository.connectionState.value == MumbleConnectionState.Connected }

        openPhysicalButtons()
        rule.onNodeWithText("Add a button").performClick()
        // Add a button starts learning; a full press, down then up, must both be consumed, after
        // which the learned key is listed by its name.
        assertTrue(volumeDown(KeyEvent.ACTION_DOWN) && volumeDown(KeyEvent.ACTION_UP))
        rule.waitUntilAtLeastOneExists(hasText("Volume down"), 5_000)
        rule.onNodeWithText("Close").performClick()
        rule.onNodeWithContentDescription("Back").performClick()
        // The Users description marks that Back has returned to the call screen.
        rule.waitUntilAtLeastOneExists(hasContentDescription("Users"), 5_000)

        // Press mode: talks while held.
        assertTrue(volumeDown(KeyEvent.ACTION_DOWN))
        assertTrue(repository.isTransmitting)
        assertTrue(volumeDown(KeyEvent.ACTION_UP))
        assertEquals(false, repository.isTransmitting)
        // Toggle mode: each press flips, releases are ignored.
        repository.pttMode = "toggle"
        // In toggle mode only the down flips the state: after one full press it is on, after the
        // second it is off again.
        volumeDown(KeyEvent.ACTION_DOWN); volumeDown(KeyEvent.ACTION_UP)
        assertTrue(repository.isTransmitting)
        volumeDown(KeyEvent.ACTION_DOWN); volumeDown(KeyEvent.ACTION_UP)
        assertEquals(false, repository.isTransmitting)
        repository.pttMode = "push"

        openPhysicalButtons()
        rule.onNodeWithContentDescription("Remove Volume down as a PTT button").performClick()
        rule.waitUntilAtLeastOneExists(hasText("No physical buttons assigned yet."), 5_000)
        // Once the binding is removed the activity no longer consumes the key, so dispatchKeyEvent
        // returns false.
        assertEquals(false, volumeDown(KeyEvent.ACTION_DOWN))
    }
}
