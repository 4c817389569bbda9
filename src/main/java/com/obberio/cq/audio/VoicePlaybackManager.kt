/*
 * Receives Opus voice packets from several senders keyed by session id, queues each sender's
 * packets in a sequence-ordered jitter buffer, and on a dedicated playback thread decodes one
 * frame per sender per pass, mixes them, and writes 16-bit mono 48 kHz PCM to a streaming
 * AudioTrack. onVoicePacket fills the buffers from any thread, while playbackLoop drains them; the
 * two share concurrent maps of buffers, playheads, decoders and per-sender statistics. start must
 * run before packets are accepted, and stop ends the loop and releases decoders and the track.
 * Lost frames are recovered with in-band FEC or concealment, and drift correction drops or adds
 * frames only during quiet audio.
 */
package com.obberio.cq.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Build
import com.obberio.cq.audio.jni.OpusDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.sqrt

class VoicePlaybackManager {
    companion object {
        private const val SAMPLE_RATE = 48_000
        /**
         * At 48 kHz, 480 samples is 10 ms, or 960 bytes of 16-bit mono PCM.
         */
        private const val FRAME_SAMPLES = 480
        /**
         * A sender is not played until this many frames are queued.
         */
        private const val PREBUFFER_FRAMES = 8
        /**
         * This is the gap before concealment gives up waiting for a missing frame, and half the
         * per-sender buffer cap of 100 entries.
         */
        private const val MAX_JITTER_FRAMES = 50
        /**
         * 100 frames of 10 ms is one second of sequence numbers.
         */
        private const val RESTART_GAP_FRAMES = 100L

        /**
         * With the margin, drift correction drops a frame when the smoothed depth is above 10 and
         * stretches when it is below 6.
         */
        private const val TARGET_AVAILABLE_FRAMES = 8.0
        private const val DRIFT_CORRECTION_MARGIN = 2.0
        private const val SENDER_TIMEOUT_MS = 5_000L

        /**
         * Detects a stream restart.
         *
         * Returns true when [sequence] is more than [RESTART_GAP_FRAMES] BELOW [expected],
         * further than ordinary out-of-order delivery would explain, so the sender is
         * assumed to have restarted its sequence counter.
         */
        internal fun isStreamRestart(expected: Long?, sequence: Long): Boolean =
            expected != null && sequence + RESTART_GAP_FRAMES < expected
    }

    /**
     * One decoder per sender, created on first decode and released when the sender leaves, goes
     * stale, or playback stops.
     */
    private val decoders = ConcurrentHashMap<Long, OpusDecoder>()
    /**
     * Sorted by sequence so firstKey and lastEntry give the lowest and highest queued frame while
     * both threads insert and remove.
     */
    private val jitterBuffers = ConcurrentHashMap<Long, ConcurrentSkipListMap<Long, ByteArray>>()
    private val running = AtomicBoolean(false)
    private var playbackThread: Thread? = null
    private var audioTrack: AudioTrack? = null
    @Volatile private var volume: Float = 1.0f

    /**
     * Playhead per sender; a missing entry means the sender is still prebuffering.
     */
    private val nextSequences = ConcurrentHashMap<Long, Long>()
    private val lastActiveMs = ConcurrentHashMap<Long, Long>()
    /**
     * Smoothed queue depth used by applyDriftCorrection.
     */
    private val avgAvailableFrames = ConcurrentHashMap<Long, Double>()

    /**
     * Per-sender power envelope maintained by isQuiet.
     */
    private val powerMax = ConcurrentHashMap<Long, Float>()
    private val powerMin = ConcurrentHashMap<Long, Float>()

    @Volatile private var duckTargetSessionId: Long? = null
    @Volatile private var duckActive = false

    fun setDuckTarget(sessionId: Long?) {
        duckTargetSessionId = sessionId
    }

    fun setDuckActive(active: Boolean) {
        // Only the false-to-true change flushes, so repeated calls with true do not keep
        // discarding audio.
        val wasInactive = !duckActive
        duckActive = active
        if (active && wasInactive) {
            // Dropping PCM already queued in the track makes the ducked sender go silent at once
            // instead of after the buffer drains.
            flushQueuedAudio()
        }
    }

    private fun flushQueuedAudio() {
        val track = audioTrack ?: return
        try {
            track.pause()
            track.flush()
            track.play()
        } catch (_: Throwable) {
        }
    }

    fun start() {
        // A second start while running does nothing.
        if (running.getAndSet(true)) return

        val track = createAudioTrack()
        track.setVolume(volume)
        track.play()
        audioTrack = track

        // Clears per-sender state left over from a previous run.
        nextSequences.clear()
        jitterBuffers.clear()
        lastActiveMs.clear()
        avgAvailableFrames.clear()
        powerMax.clear()
        powerMin.clear()
        duckActive = false

        playbackThread = Thread({
            // Priority applies to the calling thread, so raise it on the playback thread itself
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
            playbackLoop()
        }, "cq-voice-playback").also {
            it.start()
        }
    }

    fun setVolume(gain: Float) {
        volume = gain
        audioTrack?.setVolume(gain)
    }

    fun stop() {
        // Clearing the flag makes playbackLoop exit; the join waits at most one second.
        if (!running.getAndSet(false)) return
        playbackThread?.join(1_000)
        playbackThread = null

        releaseAllDecoders()

        try {
            audioTrack?.stop()
        } catch (_: Throwable) {
        }
        try {
            audioTrack?.release()
        } catch (_: Throwable) {
        }
        audioTrack = null

        jitterBuffers.clear()
        nextSequences.clear()
        lastActiveMs.clear()
        avgAvailableFrames.clear()
        powerMax.clear()
        powerMin.clear()
    }

    /**
     * Removes every trace of the sender, so a later packet starts it again with prebuffering and a
     * new decoder.
     */
    fun onSenderLeft(sessionId: Long) {
        jitterBuffers.remove(sessionId)
        nextSequences.remove(sessionId)
        lastActiveMs.remove(sessionId)
        avgAvailableFrames.remove(sessionId)
        powerMax.remove(sessionId)
        powerMin.remove(sessionId)
        decoders.remove(sessionId)?.let {
            try {
                it.release()
            } catch (_: Throwable) {
            }
        }
    }

    fun onVoicePacket(sessionId: Long, sequence: Long, data: ByteArray) {
        // Packets arriving before start or after stop are ignored.
        if (!running.get()) return
        val jitterBuf = jitterBuffers.computeIfAbsent(sessionId) { ConcurrentSkipListMap() }
        val expected = nextSequences[sessionId]
        // Example: expected 500 and sequence 3 gives 103 < 500, so state is reset and the new
        // stream prebuffers again; sequence 450 gives 550, not below 500, so it is only a late
        // packet.
        if (isStreamRestart(expected, sequence)) {
            jitterBuf.clear()
            nextSequences.remove(sessionId)
            avgAvailableFrames.remove(sessionId)
            powerMax.remove(sessionId)
            powerMin.remove(sessionId)
        }
        // A late packet below the playback point would never be played or removed, so it is dropped.
        val playhead = nextSequences[sessionId]
        // While prebuffering any sequence is accepted; a repeated sequence replaces the stored
        // frame.
        if (playhead == null || sequence >= playhead) jitterBuf[sequence] = data
        lastActiveMs[sessionId] = System.currentTimeMillis()
        // Keeps at most 100 frames by dropping the oldest.
        while (jitterBuf.size > MAX_JITTER_FRAMES * 2) jitterBuf.pollFirstEntry()
    }

    private fun playbackLoop() {
        while (running.get()) {
            cleanupStaleSenders()

            val decodedThisTick = mutableListOf<ByteArray>()
            // Stretch frames from drift correction play after this tick's mix, as 10 ms of their own.
            val stretchedThisTick = mutableListOf<ByteArray>()

            for ((sessionId, buffer) in jitterBuffers) {
                // Once 8 frames are queued, playback starts at the lowest queued sequence.
                if (nextSequences[sessionId] == null) {
                    if (buffer.size < PREBUFFER_FRAMES) continue
                    nextSequences[sessionId] = buffer.firstKey()
                }

                val nextSeq = nextSequences[sessionId] ?: continue
                // Normally one frame per sender per pass, so each pass contributes 10 ms of audio.
                val frame = buffer.remove(nextSeq)

                if (frame != null) {
                    val pcm = decodeFrame(sessionId, frame, fec = false)
                    if (pcm != null) decodedThisTick.add(maybeDuck(sessionId, pcm))
                    // The playhead advances even if decoding returned null.
                    nextSequences[sessionId] = nextSeq + 1

                    applyDriftCorrection(sessionId, nextSeq, buffer, pcm, stretchedThisTick)
                } else {
                    // Try FEC recovery from the next available frame (Opus in-band FEC)
                    val fecFrame = buffer[nextSeq + 1]
                    // The FEC source frame stays queued; it is decoded again normally on the next
                    // pass as its own frame.
                    if (fecFrame != null) {
                        val pcm = decodeFrame(sessionId, fecFrame, fec = true)
                        if (pcm != null) decodedThisTick.add(maybeDuck(sessionId, pcm))
                        nextSequences[sessionId] = nextSeq + 1
                    } else {
                        // No FEC available — PLC fallback when far enough behind
                        val lastInBuffer = buffer.lastEntry()?.key
                        // Example: playhead 10 and newest 61 gives 51 > 50, so the frame is
                        // concealed; with newest 60 the loop keeps waiting in case the packet
                        // arrives.
                        if (lastInBuffer != null && lastInBuffer - nextSeq > MAX_JITTER_FRAMES) {
                            val pcm = decodeFrame(sessionId, ByteArray(0), fec = false)
                            if (pcm != null) decodedThisTick.add(maybeDuck(sessionId, pcm))
                            nextSequences[sessionId] = nextSeq + 1
                        }
                    }
                }
            }

            // Nothing was ready; a short sleep keeps the loop from spinning.
            if (decodedThisTick.isEmpty()) {
                Thread.sleep(5)
                continue
            }

            // A single sender's PCM is used directly without mixing.
            val mixed = if (decodedThisTick.size == 1) decodedThisTick[0] else mixPcm(decodedThisTick)
            // Appending stretch frames makes this write 20 ms long for the senders being
            // stretched.
            val out = if (stretchedThisTick.isEmpty()) mixed else mixed + mixPcm(stretchedThisTick)
            // In streaming mode this write blocks until the track accepts the data, which paces
            // the loop to playback speed.
            val written = audioTrack?.write(out, 0, out.size) ?: 0

            // The track is rebuilt with the current volume; the audio from this pass is lost.
            if (written == AudioTrack.ERROR_DEAD_OBJECT) {
                try {
                    audioTrack?.release()
                } catch (_: Throwable) {
                }
                val newTrack = createAudioTrack()
                newTrack.setVolume(volume)
                newTrack.play()
                audioTrack = newTrack
            }
        }
    }

    private fun cleanupStaleSenders() {
        val now = System.currentTimeMillis()
        // filter builds a separate map, so removing entries inside the loop is fine.
        val staleIds = lastActiveMs.filter { (_, lastMs) -> now - lastMs > SENDER_TIMEOUT_MS }.keys
        for (sessionId in staleIds) {
            jitterBuffers.remove(sessionId)
            nextSequences.remove(sessionId)
            lastActiveMs.remove(sessionId)
            avgAvailableFrames.remove(sessionId)
            powerMax.remove(sessionId)
            powerMin.remove(sessionId)
            decoders.remove(sessionId)?.let {
                try {
                    it.release()
                } catch (_: Throwable) {
                }
            }
        }
    }

    private fun applyDriftCorrection(
        sessionId: Long,
        nextSeq: Long,
        buffer: ConcurrentSkipListMap<Long, ByteArray>,
        pcm: ByteArray?,
        stretchedThisTick: MutableList<ByteArray>
    ) {
        // The average jumps up to the current depth at once but decays 1% per frame when depth is
        // lower, e.g. average 12 with 7 queued becomes 11.88.
        val avail = buffer.size.toDouble()
        val avg = (avgAvailableFrames[sessionId] ?: TARGET_AVAILABLE_FRAMES)
            .let { if (avail >= it) avail else it * 0.99 }
        avgAvailableFrames[sessionId] = avg

        // Corrections happen only on quiet frames so the dropped or added 10 ms is hard to hear.
        if (pcm == null || !isQuiet(sessionId, pcmPower(pcm))) return

        if (avg > TARGET_AVAILABLE_FRAMES + DRIFT_CORRECTION_MARGIN) {
            // Too many frames queued — drop one frame to reduce latency
            val extra = buffer.remove(nextSeq + 1) ?: return
            decodeFrame(sessionId, extra, fec = false)
            nextSequences[sessionId] = nextSeq + 2
        } else if (avg < TARGET_AVAILABLE_FRAMES - DRIFT_CORRECTION_MARGIN) {
            // Buffer running low — stretch with an extra PLC frame
            decodeFrame(sessionId, ByteArray(0), fec = false)?.let { stretchedThisTick.add(maybeDuck(sessionId, it)) }
        }
    }

    /**
     * Returns the RMS of little-endian 16-bit samples, or 0 for empty input.
     */
    private fun pcmPower(pcm: ByteArray): Float {
        if (pcm.isEmpty()) return 0f
        val samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        var sumSq = 0.0
        val n = samples.limit()
        for (i in 0 until n) {
            val s = samples[i].toDouble()
            sumSq += s * s
        }
        return sqrt(sumSq / n).toFloat()
    }

    /**
     * The maximum jumps to louder frames and otherwise decays 1% per frame, while the minimum
     * drops to quieter frames and otherwise creeps up; a frame is quiet if it lies in the bottom
     * 1% of the range, e.g. max 1000 and min 10 gives a threshold of 19.9.
     */
    private fun isQuiet(sessionId: Long, power: Float): Boolean {
        var prevMax = powerMax[sessionId] ?: 0f
        var prevMin = powerMin[sessionId] ?: 0f
        if (power >= prevMax) {
            prevMax = power
        } else if (power <= prevMin) {
            prevMin = power
        } else {
            prevMax *= 0.99f
            prevMin += 0.0001f * power
        }
        powerMax[sessionId] = prevMax
        powerMin[sessionId] = prevMin
        val range = prevMax - prevMin
        return power < range * 0.01f + prevMin
    }

    private fun releaseAllDecoders() {
        decoders.values.forEach {
            try {
                it.release()
            } catch (_: Throwable) {
            }
        }
        decoders.clear()
    }

    private fun decodeFrame(sessionId: Long, opusFrame: ByteArray, fec: Boolean): ByteArray? {
        // Created lazily so each sender's decoder keeps state across its own frames.
        val decoder = decoders.computeIfAbsent(sessionId) { createDecoder() }
        return decoder.decode(opusFrame, FRAME_SAMPLES, fec)
    }

    private fun maybeDuck(sessionId: Long, pcm: ByteArray): ByteArray {
        val target = duckTargetSessionId ?: return pcm
        if (sessionId != target) return pcm
        if (!duckActive) return pcm
        // Silence of the same length keeps mixing and timing unchanged.
        return ByteArray(pcm.size)
    }

    private fun mixPcm(buffers: List<ByteArray>): ByteArray {
        // Output has the longest input's length; shorter inputs count as zero past their end.
        val maxLen = buffers.maxOf { it.size }
        val sampleCount = maxLen / 2
        val shortBufs = buffers.map { ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer() }
        val out = ByteBuffer.allocate(maxLen).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until sampleCount) {
            val sum = shortBufs.sumOf { sb -> if (i < sb.limit()) sb[i].toInt() else 0 }
            // Sums are clamped, e.g. 30000 + 10000 becomes 32767 rather than wrapping.
            out.putShort(sum.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort())
        }
        return out.array()
    }

    private fun createDecoder(): OpusDecoder = OpusDecoder().apply { init(SAMPLE_RATE) }

    private fun createAudioTrack(): AudioTrack {
        val minBufferSize = AudioTrack.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )

        // The buffer is twice the minimum the platform reports for this format.
        val builder = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build()
            )
            .setBufferSizeInBytes(minBufferSize * 2)
            .setTransferMode(AudioTrack.MODE_STREAM)

        // Low-latency performance mode exists only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
        }

        return builder.build()
    }
}
