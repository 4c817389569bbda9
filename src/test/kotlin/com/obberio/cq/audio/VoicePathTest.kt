/*
 * Runs the real DefaultMumbleRepository end to end under Robolectric, with a real-time synthetic
 * microphone and a LoopbackServer that hands every sent Opus frame straight back as session 7's
 * voice, except the 40th. setUp connects over a Wi-Fi network and starts transmitting. Each test
 * then polls client.sent until enough frames have gone out and inspects the 48 kHz PCM that the
 * AudioTrack listener gathered in played. The tests cover concealment of the missing frame,
 * stretched playback during quiet input, and smaller frames once the active network turns
 * cellular.
 */
package com.obberio.cq.audio

import android.Manifest
import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import caldarix.ClientCallbacks
import com.obberio.cq.audio.dsp.VoiceProcessor
import com.obberio.cq.data.DefaultMumbleRepository
import com.obberio.cq.data.MumbleClientHandle
import com.obberio.cq.network.NetworkQualityMonitor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.log10
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.runBlocking
import org.junit.After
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
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class VoicePathTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val cm = app.getSystemService(ConnectivityManager::class.java)!!
    private val played = CopyOnWriteArrayList<ByteArray>()
    /**
     * Only writes at RATE are kept, one entry per playback write, which the tests later expect to
     * be 960 bytes each.
     */
    private val onWritten = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, format ->
        if (format.sampleRate == RATE) played += data
    }
    private lateinit var client: LoopbackServer
    /**
     * Read per sample by the microphone source on the recording thread and set from the test
     * thread, hence volatile.
     */
    @Volatile private var micQuiet = false
    /**
     * The client factory both builds the LoopbackServer and stores it in client, so client is
     * usable only after setUp's connect.
     */
    private val repo = DefaultMumbleRepository(caldarixPing = { "" }, newMumbleClient = { LoopbackServer(it).also { c -> client = c } })

    /** The server's part: every frame sent comes back as talker 7's voice, except frame DROPPED. */
    class LoopbackServer(private val callbacks: ClientCallbacks) : MumbleClientHandle {
        val sent = CopyOnWriteArrayList<ByteArray>()
        override val sessionID = 1L
        override fun connect(host: String, port: Long, username: String, password: String) = callbacks.onStateChange(3)
        override fun sendVoiceFrame(frame: ByteArray) {
            sent += frame
            // The sequence number is the count of frames sent so far, so echoes carry 1, 2, 3 and
            // so on. Skipping the 40th leaves a gap in that sequence.
            if (sent.size != DROPPED) callbacks.onVoicePacket(7, sent.size.toLong(), frame)
        }
        override fun disconnect() = Unit
        override fun handleNetworkChange() = Unit
        override fun setVoiceTarget(target: Byte) = Unit
        override fun setPrivateTarget(sessionId: Long) = Unit
        override fun setVoiceDebug(enabled: Boolean) = Unit
        override fun setIdentityFile(path: String) = Unit
        override fun sharePhoto(jpegBytes: ByteArray, target: Long) = Unit
        override fun sendSelfMute(mute: Boolean) = Unit
        override fun sendSelfDeaf(deaf: Boolean) = Unit
    }

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSource(speech { micQuiet })
        ShadowAudioTrack.addAudioDataListener(onWritten)
        NetworkQualityMonitor.shutdown()
        // Marks the active network as Wi-Fi with internet, the starting point the bitrate test
        // compares against.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, transport(NetworkCapabilities.TRANSPORT_WIFI))
        runBlocking { repo.connect("voice.example.org", 64738, "Mary-W1AW", "", "Test") }
        repo.isTransmitting = true
    }

    @After
    fun tearDown() {
        repo.cleanup()
        ShadowAudioTrack.removeAudioDataListener(onWritten)
        ShadowAudioRecord.clearSource()
    }

    @Test
    fun speechGoesThroughOpusAndOutOfTheSpeakerWithTheLostFrameConcealed() {
        // Once 80 frames are out, the skipped echo of frame 40 lies well inside the stream.
        awaitSent(FRAMES)
        repo.isTransmitting = false
        Thread.sleep(50) // a frame already past the gate may still be on its way
        // The echoed packets arrive from session 7, so that session is the one shown as talking.
        assertEquals(7L, repo.talkingSessionId.value)
        // Every sequence slot is played, the dropped one concealed: one 10 ms frame each.
        val slots = client.sent.size
        // Playback must reach one write per slot. The pause after that shows that no extra writes
        // follow, so the gap was filled exactly once.
        await { played.size >= slots }
        Thread.sleep(200)
        assertEquals(slots, played.size)
        // 960 bytes is 480 16-bit samples, or 10 ms at 48 kHz. Staying above -40 dB means the
        // concealed frame is not silence.
        assertTrue(played.all { it.size == 960 && rmsDb(it) > -40 })
        // What comes out matches what VoiceProcessor made of the same speech, within 3 dB.
        val reference = VoiceProcessor(RATE).let { vp ->
            val source = speech()
            (0 until 100).map { ShortArray(480).also { f -> source.readInShortArray(f, 0, 480, false); vp.process(f, 480) } }.last()
        }
        // The reference is the last of 100 frames (one second) of the same speech run through a
        // fresh VoiceProcessor. The first 10 played frames are likewise left out of the average.
        val outDb = played.drop(10).map { rmsDb(it) }.average()
        assertEquals(rmsDb(reference), outDb, 3.0)
    }

    @Test
    fun aQuietPassageIsStretchedWhileTheSendersBufferRunsLow() {
        awaitSent(30)
        // From here the source gives zeros, and sending must carry on through the silence until
        // 150 frames have gone out.
        micQuiet = true
        awaitSent(150)
        repo.isTransmitting = false
        // The pause lets playback drain. Played bytes divided by 960 count the 10 ms frames
        // played, which must exceed the frames sent.
        Thread.sleep(250)
        // Each stretch is 10 ms of concealment after its tick's frame, so more is played than sent.
        assertTrue(played.sumOf { it.size } / 960 > client.sent.size)
    }

    @Test
    fun bitrateDropsWhenWifiGivesWayToCellular() {
        awaitSent(30)
        // Mobile data kept up in the background changes, then goes: the traffic stays on Wi-Fi.
        val mobile = ShadowNetwork.newInstance(99)
        shadowOf(cm).networkCallbacks.forEach {
            it.onCapabilitiesChanged(mobile, transport(NetworkCapabilities.TRANSPORT_CELLULAR))
            it.onLost(mobile)
        }
        // Frames are measured starting 10 after the event, leaving time for any change to apply,
        // and are averaged over 20.
        val later = client.sent.size + 10
        awaitSent(later + 20)
        val onWifi = client.sent.subList(later, later + 20).map { it.size }.average()
        shadowOf(cm).networkCallbacks.forEach {
            // This time it is the active network itself that reports cellular transport.
            it.onCapabilitiesChanged(cm.activeNetwork!!, transport(NetworkCapabilities.TRANSPORT_CELLULAR))
        }
        val switched = client.sent.size + 10
        awaitSent(switched + 20)
        val onCellular = client.sent.subList(switched, switched + 20).map { it.size }.average()
        // 40000 bit/s is 50 bytes per 10 ms frame, 12000 bit/s is 15.
        assertEquals(50.0, onWifi, 10.0)
        assertEquals(15.0, onCellular, 6.0)
    }

    private fun awaitSent(n: Int) = await { client.sent.size >= n }

    /**
     * Polls every 10 ms and fails with an IllegalStateException after 15 s.
     */
    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(10)
        }
    }

    /**
     * Builds capabilities holding just the given transport plus the internet capability, for
     * handing to network callbacks.
     */
    private fun transport(type: Int) = ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addTransportType(type)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private companion object {
        const val RATE = 48_000
        const val FRAMES = 80
        /**
         * DROPPED is compared with a 1-based count of sent frames, so the echo of the 40th frame
         * is the one lost.
         */
        const val DROPPED = 40

        /** Real-time "speech": a 180 Hz voice with two harmonics, around -20 dBFS. */
        fun speech(quiet: () -> Boolean = { false }) = object : ShadowAudioRecord.AudioRecordSource {
            var n = 0L
            override fun readInShortArray(buf: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
                // Sleeping for the frame's duration (480 samples at 48 kHz is 10 ms) paces capture
                // like a real microphone. n keeps counting across reads and through silence, so
                // the tone's phase stays continuous.
                if (blocking) Thread.sleep(size * 1000L / RATE)
                for (i in off until off + size) {
                    val t = 2 * PI * 180 * n++ / RATE
                    // The peak is at most 3000 × (0.6 + 0.3 + 0.1) = 3000, about -20.8 dBFS.
                    // Because quiet() is read per sample, silence can begin mid-frame.
                    buf[i] = if (quiet()) 0 else (3000 * (0.6 * sin(t) + 0.3 * sin(2 * t) + 0.1 * sin(3 * t))).toInt().toShort()
                }
                return size
            }
        }

        /**
         * Gives RMS relative to full scale 32768. A constant 3277 gives about -20 dB, all zeros
         * gives negative infinity, and an empty array gives NaN.
         */
        fun rmsDb(pcm: ShortArray) = 20 * log10(sqrt(pcm.sumOf { it.toDouble() * it } / pcm.size) / 32768)

        /**
         * Reads the bytes as little-endian 16-bit samples; halving the size drops an odd last
         * byte.
         */
        fun rmsDb(bytes: ByteArray) = rmsDb(
            ShortArray(bytes.size / 2).also { ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }
        )
    }
}
