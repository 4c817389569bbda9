package com.obberio.cq.ui.users

import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import caldarix.Caldarix
import caldarix.ClientCallbacks
import com.obberio.cq.MainActivity
import com.obberio.cq.TestServers
import com.obberio.cq.data.MumbleRepositoryFactory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UsersScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun listsTheChannelAndLongPressConfirmSelectsThePrivateTarget() {
        val tag = System.nanoTime() % 1_000_000
        val me = "Users-me-$tag"
        val other = "Users-peer-$tag"
        val repository = MumbleRepositoryFactory.instance
        val peer = Caldarix.newClient(object : ClientCallbacks {
            override fun onChannelsUpdate(channelsJson: String) = Unit
            override fun onError(error: Exception) = Unit
            override fun onPhotoShared(senderName: String, senderSession: Long, photoId: String, data: String) = Unit
            override fun onStateChange(state: Long) = Unit
            override fun onTextMessage(senderSession: Long, message: String, isPrivate: Boolean) = Unit
            override fun onUsersUpdate(usersJson: String) = Unit
            override fun onVoicePacket(session: Long, sequence: Long, voiceData: ByteArray) = Unit
        })
        try {
            peer.connect(TestServers.mumbleHost, TestServers.mumblePort.toLong(), other, "")
            runBlocking { repository.connect(TestServers.mumbleHost, TestServers.mumblePort, me, "", "Test") }
            rule.runOnUiThread { rule.activity.setContent { UsersScreen(onBack = {}) } }
            rule.waitUntil(15_000) { rule.onAllNodesWithText(other).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("$me (you)").assertIsDisplayed()

            rule.onNodeWithText(other).performTouchInput { longClick() }
            rule.onNodeWithText("Talk privately").performClick()
            assertEquals(repository.users.value.single { it.name == other }.sessionId, repository.privateTargetSessionId.value)
            rule.onNodeWithText("$other (private)").assertIsDisplayed()

            rule.onNodeWithText("Return to Main Channel").performClick()
            assertNull(repository.privateTargetSessionId.value)
        } finally {
            repository.disconnect()
            peer.disconnect()
        }
    }
}
