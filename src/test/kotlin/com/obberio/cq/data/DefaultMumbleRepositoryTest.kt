/*
 * Exercises DefaultMumbleRepository against a live server at the TestServers addresses. Other
 * users are Peer clients of the caldarix library, and tests that stop the server use a private
 * server process wrapped by Murmur. A shadow microphone supplies a tone in real time, and a shadow
 * AudioTrack listener collects 48 kHz playback in played. Flows are watched through record, which
 * keeps every value, or through await, which waits for the first match; plain conditions are
 * polled by until. User names carry a random tag, and tearDown closes the repository, the peers,
 * the collectors and any private server.
 */
package com.obberio.cq.data

import android.Manifest
import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import androidx.test.core.app.ApplicationProvider
import caldarix.Caldarix
import caldarix.ClientCallbacks
import com.obberio.cq.TestServers
import com.obberio.cq.audio.jni.OpusEncoder
import com.obberio.cq.data.MumbleConnectionState.Connected
import com.obberio.cq.data.MumbleConnectionState.Connecting
import com.obberio.cq.data.MumbleConnectionState.NeedsPassword
import com.obberio.cq.data.MumbleConnectionState.Reconnecting
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowNetwork

/** DefaultMumbleRepository against murmurd, with other users as clients of the caldarix stand-in. */
@RunWith(RobolectricTestRunner::class)
class DefaultMumbleRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val repo = DefaultMumbleRepository()
    /**
     * The random tag keeps this run's user names apart from others on the same server.
     */
    private val tag = Random.nextInt(1_000_000)
    private val me = "Mary-$tag"
    private val peers = CopyOnWriteArrayList<Peer>()
    /**
     * Unconfined collectors start running inside launch itself, so record has already captured a
     * StateFlow's current value when it returns.
     */
    private val recorders = CoroutineScope(Dispatchers.Unconfined)
    private val played = CopyOnWriteArrayList<ByteArray>()
    private val onWritten = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, format ->
        if (format.sampleRate == 48_000) played += data
    }
    private var murmur: Murmur? = null
    /**
     * Tolerates fields in the users JSON that MumbleUser does not declare.
     */
    private val json = Json { ignoreUnknownKeys = true }

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The microphone: a tone in real time, 10 ms per 480-sample read.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            var n = 0
            override fun readInShortArray(buf: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
                // 480 samples divided by 48 gives a 10 ms sleep. At 0.03 rad per sample and 48
                // kHz, the tone is about 229 Hz.
                Thread.sleep(size / 48L)
                for (i in off until off + size) buf[i] = (3000 * sin(n++ * 0.03)).toInt().toShort()
                return size
            }
        })
        ShadowAudioTrack.addAudioDataListener(onWritten)
    }

    @After
    fun tearDown() {
        repo.cleanup()
        peers.forEach { it.client.disconnect() }
        recorders.cancel()
        murmur?.stop()
        ShadowAudioTrack.removeAudioDataListener(onWritten)
        ShadowAudioRecord.clearSource()
    }

    @Test
    fun connectReportsStatesChannelsUsersAndOwnSession() {
        val states = record(repo.connectionState)
        connect()
        // indexOf returns -1 when a value is absent, so this fails unless Connecting was seen at
        // all and seen before Connected.
        assertTrue(states.indexOf(Connecting) in 0 until states.indexOf(Connected))
        assertEquals("Root", repo.channels.value.first { it.id == 0L }.name)
        // The session the repository reports for itself must match its own entry in the user list.
        assertEquals(repo.users.value.single { it.name == me }.sessionId, repo.mySessionId.value)
    }

    @Test
    fun othersJoiningAndLeavingAreAnnouncedOwnMutesShowAndRoarHqIsHidden() {
        val mine = connect()
        // Recording starts after the own connect, so only roster events that come later are
        // checked.
        val events = record(repo.rosterEvents)
        val bob = Peer("Bob-$tag")
        until { "Bob-$tag has joined the channel." in events }
        repo.setMicMuted(true)
        // The peer sees the self-mute, and next the self-deaf, through the server's user list,
        // which shows that both went out.
        until { bob.user(mine)?.selfMute == true }
        repo.setSpeakerMuted(true)
        until { bob.user(mine)?.selfDeaf == true }
        Peer("ROAR-HQ")
        bob.client.disconnect()
        // The server tells of ROAR-HQ's join before Bob's leave.
        until { "Bob-$tag has left the channel." in events }
        // Because the leave was seen, the ROAR-HQ join had already been processed, so its absence
        // from users and events means it was hidden, not late.
        assertTrue(repo.users.value.none { it.name == "ROAR-HQ" } && events.none { "ROAR-HQ" in it })
    }

    @Test
    fun ownVoiceGoesOutAfterTheGateAndAnothersVoiceIsShownAndPlayed() {
        val mine = connect()
        val bob = Peer("Bob-$tag")
        // pressed is taken just before transmitting starts. The first packet the peer hears must
        // come at least 350 ms (350,000,000 ns) later.
        val pressed = System.nanoTime()
        repo.isTransmitting = true
        until { bob.heard(mine).size >= 20 }
        repo.isTransmitting = false
        assertTrue(bob.heard(mine).first() - pressed >= 350_000_000)
        // The peer speaks for about a second on its own thread. Meanwhile the repository must show
        // it as talking and play at least 10 frames.
        thread { bob.talk(100) }
        repo.talkingSessionId.await { it == bob.session }
        until { played.size >= 10 }
    }

    @Test
    fun whisperReachesOnlyThePrivateTargetAndEchoTestReturnsOwnVoice() {
        val mine = connect()
        val bob = Peer("Bob-$tag")
        val carol = Peer("Carol-$tag")
        repo.setPrivateTarget(bob.session)
        repo.isTransmitting = true
        until { bob.heard(mine).size >= 20 }
        // By the time the private target has 20 packets, the third user must have none.
        assertEquals(0, carol.heard(mine).size)
        // With setTalkTarget(true) the own voice comes back, so the own session appears as
        // talking.
        repo.setTalkTarget(true)
        repo.talkingSessionId.await { it == mine }
    }

    @Test
    fun wrongServerPasswordEndsInNeedsPasswordWithoutRetry() {
        val states = record(repo.connectionState)
        // passwordPort is the server that requires TestServers.serverPassword.
        runBlocking { repo.connect(TestServers.mumbleHost, TestServers.passwordPort, me, "wrong", "Test") }
        repo.connectionState.await { it == NeedsPassword }
        Thread.sleep(1_500) // past the first retry's back-off
        // Exactly one Connecting means no retry followed the rejection.
        assertEquals(1, states.count { it == Connecting })
        assertEquals(NeedsPassword, repo.connectionState.value)
        // Connecting again, now with the right password, gets in.
        runBlocking { repo.connect(TestServers.mumbleHost, TestServers.passwordPort, me, TestServers.serverPassword, "Test") }
        repo.connectionState.await { it == Connected }
    }

    @Test
    fun serverStoppedGivesReconnectingAndRestartedConnectedAgain() {
        // A private server, since this test kills it.
        val server = Murmur().also { murmur = it }
        connect(server.port)
        server.stop()
        repo.connectionState.await { it == Reconnecting }
        server.start()
        // Allows 30 s rather than 15 to cover the reconnect back-off.
        repo.connectionState.await(30_000) { it == Connected }
    }

    @Test
    fun networkLossProbesTheLinkAndNetworkReturnRetriesAtOnce() {
        val server = Murmur().also { murmur = it }
        connect(server.port)
        val states = record(repo.connectionState)
        Thread.sleep(1_000) // the server's replies to the connect are in
        server.signal("STOP") // a dead link: no answers, no close
        // onLost goes to every registered network callback.
        network { onLost(it) }
        // Without the probe the stand-in would notice only after 20 s of silence.
        repo.connectionState.await(10_000) { it == Reconnecting }
        server.stop()
        until(30_000) { states.count { it == Reconnecting } >= 4 } // next back-off: 8 s
        // After four Reconnecting states the next wait is 8 s. A connect within 6 s of the restart
        // can therefore only come from the onAvailable below.
        val waiting = System.nanoTime()
        server.start()
        network { onAvailable(it) }
        repo.connectionState.await { it == Connected }
        assertTrue(System.nanoTime() - waiting < 6_000_000_000)
    }

    @Test
    fun photosSharedEitherWayCarryTheSenderAndDownload() {
        connect()
        val bob = Peer("Bob-$tag")
        val jpeg = byteArrayOf(-1, -40, -1, -32, 0, 16, 74, 70, 73, 70, 0, -1, -39)
        // The peer must receive the photo with the own name as sender and a URL whose download
        // returns the same bytes.
        repo.sharePhoto(jpeg)
        until { bob.photos.isNotEmpty() }
        assertEquals(me, bob.photos[0].first)
        assertArrayEquals(jpeg, URL(bob.photos[0].second).readBytes())
        val events = record(repo.photoSharedEvents)
        // The reverse direction: the repository's photoSharedEvents must name the peer as sender.
        bob.client.sharePhoto(jpeg, 0)
        until { events.isNotEmpty() }
        assertEquals("Bob-$tag", events[0].senderName)
    }

    /** Connects the repository as [me]; returns the own session. */
    private fun connect(port: Int = TestServers.mumblePort): Long {
        runBlocking { repo.connect(TestServers.mumbleHost, port, me, "", "Test") }
        repo.connectionState.await { it == Connected }
        // mySessionId can still be null when Connected is seen, so this waits for a value.
        return repo.mySessionId.await { it != null }!!
    }

    /** Every value the flow gives, as it is given. */
    private fun <T> record(flow: Flow<T>) =
        CopyOnWriteArrayList<T>().also { list -> recorders.launch { flow.collect { list += it } } }

    /**
     * first(predicate) returns at once when a StateFlow's current value already matches. Otherwise
     * withTimeout fails the test with a TimeoutCancellationException after ms.
     */
    private fun <T> Flow<T>.await(ms: Long = 15_000, predicate: (T) -> Boolean) =
        runBlocking { withTimeout(ms) { first(predicate) } }

    /**
     * Polls every 20 ms and throws IllegalStateException after ms.
     */
    private fun until(ms: Long = 15_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + ms
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** What the connectivity service tells every registered callback. */
    private fun network(event: ConnectivityManager.NetworkCallback.(Network) -> Unit) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Iterates a copy of the registered callbacks, so any that register or unregister during
        // the event leave the loop alone. Each callback receives a fresh Network object with id
        // 100.
        shadowOf(cm).networkCallbacks.toList().forEach { it.event(ShadowNetwork.newInstance(100)) }
    }

    /** Another user: a client of the caldarix stand-in, connected to [port]. */
    private inner class Peer(name: String, port: Int = TestServers.mumblePort) : ClientCallbacks {
        private val voice = CopyOnWriteArrayList<Pair<Long, Long>>() // sender, arrival (ns)
        val photos = CopyOnWriteArrayList<Pair<String, String>>() // sender name, url
        /**
         * Written from the client's callback and polled by init on the test thread, hence
         * volatile.
         */
        @Volatile private var state = 0L
        val client = Caldarix.newClient(this)

        init {
            client.connect(TestServers.mumbleHost, port.toLong(), name, "")
            // Added to peers before the wait, so tearDown disconnects it even when the connect
            // times out.
            peers += this
            until { state == 3L }
        }

        val session get() = client.sessionID

        /**
         * Arrival times in nanoseconds of the packets from sender, in the order they arrived.
         */
        fun heard(sender: Long) = voice.filter { it.first == sender }.map { it.second }

        /**
         * Decodes the client's users JSON on every call and returns null when the session is not
         * listed.
         */
        fun user(session: Long) =
            json.decodeFromString<List<MumbleUser>>(client.usersJSON).firstOrNull { it.sessionId == session }

        /** Speaks [frames] 10 ms Opus frames in real time. */
        fun talk(frames: Int) {
            val encoder = OpusEncoder().apply { init(48_000, 40_000, 5) }
            // A single 480-sample frame of the same tone is encoded again and again, so its phase
            // restarts with each frame.
            val pcm = ShortArray(480) { (3000 * sin(it * 0.03)).toInt().toShort() }
            repeat(frames) {
                // Each frame is followed by a 10 ms sleep, so 100 frames take about a second plus
                // encoding time.
                client.sendVoiceFrame(encoder.encodePCM(pcm))
                Thread.sleep(10)
            }
            encoder.release()
        }

        override fun onStateChange(state: Long) { this.state = state }
        override fun onVoicePacket(session: Long, sequence: Long, voiceData: ByteArray) { voice += session to System.nanoTime() }
        override fun onPhotoShared(senderName: String, senderSession: Long, photoId: String, data: String) { photos += senderName to data }
        override fun onChannelsUpdate(channelsJson: String) = Unit
        override fun onUsersUpdate(usersJson: String) = Unit
        override fun onError(error: Exception) = Unit
        override fun onTextMessage(senderSession: Long, message: String, isPrivate: Boolean) = Unit
    }

    /** An own murmurd (scripts/murmur.sh) on a free port, for the tests that stop it. */
    private class Murmur {
        /**
         * Binding port 0 lets the system pick a free port. The socket is closed again so the
         * server can take that port.
         */
        val port = ServerSocket(0).use { it.localPort }
        private var pid = ""

        init { start() }

        fun start() {
            val script = ProcessBuilder("bash", "scripts/murmur.sh", "$port")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            // The script prints the server's pid on standard output, and readText returns once the
            // script closes it.
            pid = script.inputStream.bufferedReader().readText().trim()
            // A non-zero exit status means the server did not come up.
            check(script.waitFor() == 0) { "murmurd did not start" }
        }

        /**
         * Sends the named signal to the recorded pid and returns kill's exit status.
         */
        fun signal(name: String) = ProcessBuilder("kill", "-$name", pid).start().waitFor()

        /** Kills it and waits until its port is closed. */
        fun stop() {
            signal("KILL")
            // Keeps connecting every 50 ms until a connection fails, which is taken as the port
            // being closed.
            while (runCatching { Socket(TestServers.mumbleHost, port).close() }.isSuccess) Thread.sleep(50)
        }
    }
}
