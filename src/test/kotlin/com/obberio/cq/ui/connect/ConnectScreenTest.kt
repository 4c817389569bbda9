/*
 * Runs the connect and call screens end to end against a live murmurd. Each test points the app at
 * a DirectoryStandIn listing one server and taps it, either filling the join form or connecting
 * straight in with credentials saved beforehand. An OtherUser joins the same server through
 * Caldarix and records the user list, the voice senders and the shared photos it sees, so the
 * tests can check what the app actually sends. Directory servers and other clients go into
 * closers; tearDown cleans up the repository, then closes them and puts back the shared settings.
 */
package com.obberio.cq.ui.connect

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import caldarix.Caldarix
import caldarix.ClientCallbacks
import com.obberio.cq.DirectoryStandIn
import com.obberio.cq.MainActivity
import com.obberio.cq.TestServers
import com.obberio.cq.data.AppDatabase
import com.obberio.cq.data.DefaultDataRepository
import com.obberio.cq.data.MumbleRepositoryFactory
import com.obberio.cq.data.MumbleUser
import com.obberio.cq.data.SettingsRepository
import com.obberio.cq.update.RegistryFetcher
import java.io.ByteArrayOutputStream
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ConnectScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A suffix of up to six digits from the clock keeps names unique, so users or saved servers
     * left from an earlier test or run do not clash: nanoTime 123456789012 gives tag "789012".
     */
    private val tag = "${System.nanoTime() % 1_000_000}"
    private val host = TestServers.mumbleHost
    /**
     * Filled as directories and other clients are created; tearDown closes them in the order
     * added.
     */
    private val closers = mutableListOf<AutoCloseable>()
    /**
     * ignoreUnknownKeys lets the users JSON carry fields that MumbleUser does not declare.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Another user on murmurd, through the caldarix stand-in. */
    private inner class OtherUser(val name: String) : ClientCallbacks {
        val client = Caldarix.newClient(this)
        @Volatile var users = emptyList<MumbleUser>()
        @Volatile var state = 0L
        val voiceFrom = CopyOnWriteArrayList<Long>()
        val photos = CopyOnWriteArrayList<Pair<String, String>>()

        init {
            // Joins with an empty password on the plain server port.
            client.connect(host, TestServers.mumblePort.toLong(), name, "")
            // Registered at once so the client disconnects in tearDown even if the wait below or
            // the test fails.
            closers += AutoCloseable { client.disconnect() }
            // Construction blocks until the client reports state 3, or fails after 15 s.
            rule.waitUntil(15_000) { state == 3L }
        }

        /**
         * Null until that name is in the latest list, so waits written with ?. count a missing
         * user as not yet.
         */
        fun user(name: String) = users.firstOrNull { it.name == name }
        /**
         * Each update replaces the whole list.
         */
        override fun onUsersUpdate(usersJson: String) { users = json.decodeFromString(usersJson) }
        override fun onStateChange(state: Long) { this.state = state }
        /**
         * Only the sender session is kept: tests count packets per session, not their content.
         */
        override fun onVoicePacket(session: Long, sequence: Long, voiceData: ByteArray) { voiceFrom += session }
        /**
         * Keeps the sender name with the data; photosTravelBothWays reads the data as a URL.
         */
        override fun onPhotoShared(senderName: String, senderSession: Long, photoId: String, data: String) { photos += senderName to data }
        override fun onChannelsUpdate(channelsJson: String) {}
        override fun onError(error: Exception) {}
        override fun onTextMessage(senderSession: Long, message: String, isPrivate: Boolean) {}
    }

    /**
     * The clear runs on Dispatchers.IO rather than on the test thread, which Robolectric treats as
     * the main thread and Room refuses for blocking database calls.
     */
    @Before
    fun forgetSavedServers() = runBlocking(Dispatchers.IO) {
        // The database outlives a test in Robolectric's sandbox; a saved server would skip the join.
        AppDatabase.getDatabase(ApplicationProvider.getApplicationContext()).clearAllTables()
    }

    @After
    fun tearDown() {
        // The app's connection is cleaned up before the directories and other clients are closed.
        MumbleRepositoryFactory.cleanup()
        closers.forEach { it.close() }
        // Settings live in a process-wide object: put back what these tests change.
        runBlocking {
            SettingsRepository.setPttMode("push")
            SettingsRepository.setDirectoryAddress(RegistryFetcher.DefaultRegistryUrl)
            SettingsRepository.commitOutputVolume(1f)
            SettingsRepository.commitMicVolume(1f)
        }
        // The update calls are not suspending, so they run after runBlocking; they set the output
        // and mic volumes back to 1.
        SettingsRepository.updateOutputVolume(1f)
        SettingsRepository.updateMicVolume(1f)
    }

    /**
     * Substring match, so a label such as "Connected" is found inside longer text; checked on each
     * poll until the timeout, 15 s by default.
     */
    private fun waitForText(text: String, timeout: Long = 15_000) =
        rule.waitUntil(timeout) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Lists [server] in the directory (saved with [user] and [password] when given) and taps it. */
    private fun tapServer(server: String, port: Int = TestServers.mumblePort, user: String? = null, password: String = "") {
        // The microphone permission is granted before the tap, so the app finds it already held.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // With a user given, credentials are saved for this host and port first, so the tap
        // connects straight in instead of opening the join form.
        if (user != null) runBlocking { DefaultDataRepository().saveJoinCredentials(server, host, port, user, password) }
        // The domain is the murmurd host and no voice host is listed, so the entry names the same
        // host and port the credentials were saved under.
        val listing = """[{"domain":"$host","description":"$server","voice":{"port":$port}}]"""
        val directory = DirectoryStandIn(mapOf("/servers" to listing.toByteArray())).also { closers += it }
        runBlocking { SettingsRepository.setDirectoryAddress(directory.address) }
        waitForText(server)
        // onFirst still works when the server name shows in more than one node.
        rule.onAllNodesWithText(server).onFirst().performClick()
    }

    private fun connectAs(user: String) {
        // Passing a user saves credentials first, so this skips the join form.
        tapServer("Net $tag", user = user)
        waitForText("Connected")
    }

    /**
     * Reads back what the app stored for the host and port; null until something is saved.
     */
    private fun saved(port: Int) = runBlocking { DefaultDataRepository().getServerFor(host, port) }

    /**
     * first throws when the name is not yet in the app's user list, so callers use it only after
     * Connected.
     */
    private fun session(name: String) = MumbleRepositoryFactory.instance.users.value.first { it.name == name }.sessionId

    @Test
    fun joinIsRememberedSoTheNextTapConnectsStraightIn() {
        // No credentials are saved, so the tap opens the join form.
        tapServer("Club $tag")
        waitForText("First name")
        rule.onNodeWithText("First name").performTextInput("Ann")
        rule.onNodeWithText("Callsign or nickname").performTextInput("j$tag")
        rule.onNodeWithText("Join").performClick()
        waitForText("Connected")
        // The saved username joins the first name and the callsign with a hyphen, callsign
        // upper-cased: "j" plus the tag becomes "J" plus the tag.
        rule.waitUntil(5_000) { saved(TestServers.mumblePort)?.username == "Ann-J$tag" }
        rule.onNodeWithText("Disconnect").performClick()
        // After Disconnect the directory list is shown again.
        waitForText("Club $tag")
        rule.onAllNodesWithText("Club $tag").onFirst().performClick()
        waitForText("Connected")
        // No First name field on the second tap proves the saved credentials were used.
        assertEquals(0, rule.onAllNodesWithText("First name").fetchSemanticsNodes().size)
    }

    @Test
    fun pttTransmitsAfterTheArmDelayOrByToggleAndOthersSpeechShowsTheirName() {
        // Created first, so it is on the server before the app joins and sees all of its voice.
        val other = OtherUser("Bob-$tag")
        connectAs("Ann-$tag")
        // The app's own session id, used to count only the packets this app sent.
        val me = session("Ann-$tag")
        val ptt = rule.onNodeWithContentDescription("Push to talk")
        // A tap shorter than the arm delay never turns transmitting on.
        var everOn = false
        // An Unconfined collector runs on each emission at once, so even a brief true is caught
        // that a later read of .value would miss.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { SettingsRepository.isTransmitting.collect { if (it) everOn = true } }
        // Held for a third of PTT_ARM_DELAY, so the release comes before the delay ends.
        ptt.performTouchInput { down(center); advanceEventTime(PTT_ARM_DELAY / 3); up() }
        // Moves the test clock on by 1 s so any delayed switch-on would have taken place before
        // the collector is stopped.
        rule.mainClock.advanceTimeBy(1_000)
        watch.cancel()
        assertFalse(everOn)
        // Held past the delay: voice reaches the other user; released: it stops.
        ptt.performTouchInput { down(center) }
        // More than 10 packets from this session shows transmission held, not a single frame.
        rule.waitUntil(10_000) { other.voiceFrom.count { it == me } > 10 }
        ptt.performTouchInput { up() }
        rule.waitUntil(5_000) { !SettingsRepository.isTransmitting.value }
        Thread.sleep(300) // frames already on their way
        // The count is taken 300 ms after release so frames already sent are included, then it
        // must stay the same over the next 700 ms.
        val afterRelease = other.voiceFrom.count { it == me }
        Thread.sleep(700)
        assertEquals(afterRelease, other.voiceFrom.count { it == me })
        // Toggle: one tap starts, the next stops.
        runBlocking { SettingsRepository.setPttMode("toggle") }
        // Lets the new mode reach the UI before the button is clicked.
        rule.waitForIdle()
        ptt.performClick()
        // The count carries over from the push-mode check, so it must pass afterRelease + 10, not
        // 10.
        rule.waitUntil(10_000) { other.voiceFrom.count { it == me } > afterRelease + 10 }
        ptt.performClick()
        rule.waitUntil(5_000) { !SettingsRepository.isTransmitting.value }
        // The other user's speech names them.
        val silence = byteArrayOf(0xF8.toByte(), 0xFF.toByte(), 0xFE.toByte())
        // The frames are sent again on every poll, so the app keeps receiving the other user's
        // voice until the talking label appears.
        rule.waitUntil(10_000) {
            repeat(5) { other.client.sendVoiceFrame(silence) }
            rule.onAllNodesWithText("Bob-$tag is talking").fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun longPressPanelsMuteDeafenSetVolumesAndSelectEchoTest() {
        val other = OtherUser("Cy-$tag")
        connectAs("Di-$tag")
        // A plain tap must not open the panel: the Mute speaker control only appears after a long
        // press.
        rule.onNodeWithContentDescription("Speaker").performClick()
        assertEquals(0, rule.onAllNodesWithText("Mute speaker").fetchSemanticsNodes().size)
        rule.onNodeWithContentDescription("Speaker").performTouchInput { longClick() }
        // SetProgress moves the slider to 0.4; outputVolume must then read 0.4 within 0.01.
        rule.onNodeWithContentDescription("Speaker volume").performSemanticsAction(SemanticsActions.SetProgress) { it(0.4f) }
        rule.onNodeWithContentDescription("Mute speaker").performClick()
        // Muting the speaker shows on the server as self-deafen for this user, as seen by the
        // other client.
        rule.waitUntil(10_000) { other.user("Di-$tag")?.selfDeaf == true }
        assertEquals(0.4f, SettingsRepository.outputVolume.value, 0.01f)
        rule.onNodeWithText("Close").performClick()
        // Reopened to unmute the speaker again.
        rule.onNodeWithContentDescription("Speaker").performTouchInput { longClick() }
        rule.onNodeWithContentDescription("Mute speaker").performClick()
        rule.onNodeWithText("Close").performClick()
        // The speaker unmuted alone: the server unmutes too, and voice reaches the other user again.
        rule.waitUntil(10_000) { other.user("Di-$tag")?.let { !it.selfDeaf && !it.selfMute } == true }
        val me = session("Di-$tag")
        // Voice reaching the other user again proves the unmute went through.
        rule.onNodeWithContentDescription("Push to talk").performTouchInput { down(center) }
        rule.waitUntil(10_000) { other.voiceFrom.count { it == me } > 0 }
        rule.onNodeWithContentDescription("Push to talk").performTouchInput { up() }
        rule.waitUntil(5_000) { !SettingsRepository.isTransmitting.value }

        rule.onNodeWithContentDescription("Microphone").performTouchInput { longClick() }
        // 1.5 is accepted and stored as is, so the mic volume can go above 1.
        rule.onNodeWithContentDescription("Microphone volume").performSemanticsAction(SemanticsActions.SetProgress) { it(1.5f) }
        rule.onNodeWithContentDescription("Mute microphone").performClick()
        // Muting the microphone shows on the server as self-mute.
        rule.waitUntil(10_000) { other.user("Di-$tag")?.selfMute == true }
        assertEquals(1.5f, SettingsRepository.micVolume.value, 0.01f)
        rule.onNodeWithText("Close").performClick()
        // The mic muted: muting and unmuting the speaker leaves the user muted.
        rule.onNodeWithContentDescription("Speaker").performTouchInput { longClick() }
        rule.onNodeWithContentDescription("Mute speaker").performClick()
        rule.waitUntil(10_000) { other.user("Di-$tag")?.selfDeaf == true }
        rule.onNodeWithContentDescription("Mute speaker").performClick()
        rule.waitUntil(10_000) { other.user("Di-$tag")?.selfDeaf == false }
        Thread.sleep(500) // the mute state sent after the deafen state
        // The user was found by the wait above, so !! does not fail here.
        assertTrue(other.user("Di-$tag")!!.selfMute)
        rule.onNodeWithText("Close").performClick()
        // Unmutes the microphone before the Echo Test, so the voice below can be sent.
        rule.onNodeWithContentDescription("Microphone").performTouchInput { longClick() }
        rule.onNodeWithContentDescription("Mute microphone").performClick()
        // Echo Test: one's own voice comes back from the server, not to the other user.
        rule.onNodeWithContentDescription("Echo Test").performClick()
        rule.onNodeWithText("Close").performClick()
        // Baseline count before Echo Test is selected.
        val heard = other.voiceFrom.count { it == me }
        rule.onNodeWithContentDescription("Push to talk").performTouchInput { down(center) }
        // The app's own name in the talking label shows its voice came back from the server.
        waitForText("Di-$tag is talking")
        rule.onNodeWithContentDescription("Push to talk").performTouchInput { up() }
        // Unchanged count: while in Echo Test the other user got none of this voice.
        assertEquals(heard, other.voiceFrom.count { it == me })
    }

    @Test
    fun photosTravelBothWays() {
        val other = OtherUser("Eve-$tag")
        connectAs("Fay-$tag")
        // A real 64×48 JPEG, encoded by Bitmap, so the app has actual image data to read from the
        // picked content.
        val jpeg = ByteArrayOutputStream().also {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        // Picked in the system picker: its result is handed back to the activity.
        val uri = Uri.parse("content://com.obberio.cq.test/photo.jpg")
        // Opening the content URI through the activity's resolver yields the JPEG bytes.
        shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(uri) { jpeg.inputStream() }
        rule.onNodeWithContentDescription("Share a photo").performClick()
        // The intent the app started for the picker; receiveResult hands back RESULT_OK with the
        // content URI, as the picker would.
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        rule.waitUntil(15_000) { other.photos.any { it.first == "Fay-$tag" } }
        // The data string the other client got is read as a URL and its bytes downloaded; the
        // second byte is then checked against the expected value.
        val sent = URL(other.photos.first { it.first == "Fay-$tag" }.second).readBytes()
        assertEquals(0xD8.toByte(), sent[1])
        // Sent by the other: a banner naming them, then the picture.
        other.client.sharePhoto(jpeg, 0)
        waitForText("Eve-$tag shared a photo")
        // Tapping the banner opens the picture, found by its Shared photo description.
        rule.onNodeWithText("Eve-$tag shared a photo", substring = true).performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription("Shared photo").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun wrongServerPasswordPromptsAndTheRightOneConnects() {
        // Credentials with a wrong password are saved for the password server, so the tap connects
        // straight in and the server's refusal brings up the password prompt.
        tapServer("Locked $tag", TestServers.passwordPort, "Gus-$tag", "wrong")
        waitForText("Server password")
        // The prompt's only text field is matched by its set-text action.
        rule.onNode(hasSetTextAction()).performTextInput(TestServers.serverPassword)
        rule.onNodeWithText("Connect").performClick()
        waitForText("Connected")
        // After the right password connects, the saved entry is updated to it.
        rule.waitUntil(5_000) { saved(TestServers.passwordPort)?.password == TestServers.serverPassword }
    }
}
