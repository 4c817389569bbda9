package com.obberio.cq.audio

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.util.Log
import com.obberio.cq.audio.dsp.VoiceProcessor
import com.obberio.cq.audio.jni.OpusEncoder
import com.obberio.cq.network.NetworkQualityMonitor
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Voice call microphone capture: continuously reads 48kHz mono PCM, runs each
 * frame through [VoiceProcessor] and the user's mic gain, encodes it to Opus
 * and hands the encoded bytes off via [onEncodedFrame]. This class has no
 * knowledge of how those bytes are transported; that's the caller's concern.
 *
 * The built-in hardware AEC/NS/AGC effects are created for the recording
 * session and explicitly disabled.
 *
 * Before recording begins, if an LE Audio headset is available (API 31+),
 * this manager puts the system into [AudioManager.MODE_IN_COMMUNICATION] and
 * routes communication audio to that headset via
 * [AudioManager.setCommunicationDevice], so its mic is used for capture.
 *
 * While capturing, the Opus bitrate follows the tier reported by
 * [NetworkQualityMonitor] whenever the network transport changes.
 */
class VoiceCaptureManager(
    private val onEncodedFrame: (ByteArray) -> Unit,
    private val onError: (String) -> Unit
) {
    private val running = AtomicBoolean(false)
    private var audioRecord: AudioRecord? = null
    private var captureThread: Thread? = null

    @Volatile
    private var voiceProcessor: VoiceProcessor? = null

    // Kept so stop() can undo the MODE_IN_COMMUNICATION + Bluetooth headset
    // routing that start() may have set up -- see tryActivateBluetoothMic().
    private var audioManager: AudioManager? = null
    private var usingBluetoothRoute = false

    // Built-in hardware DSP effects (see start()) -- nullable because each is
    // independently availability-checked and may fail to be created.
    private var echoCanceler: AcousticEchoCanceler? = null
    private var noiseSuppressor: NoiseSuppressor? = null
    private var agc: AutomaticGainControl? = null

    private var opusEncoder: OpusEncoder? = null

    /**
     * Observes network conditions and drives the running encoder's bitrate
     * (see [start]). Started and stopped together with capture itself.
     */
    private var networkMonitor: NetworkQualityMonitor? = null
    private var transportCollector: Job? = null
    private val bitrateLock = Any()
    private var currentBitrate = BITRATE

    /**
     * Linear multiplier applied to captured PCM before Opus encoding -- see
     * [applyMicGain]. Starts at 1.0 (unity/no change).
     */
    @Volatile
    private var micGain: Float = 1.0f

    /**
     * No range check here. Values above 1.0 amplify and are clamped in applyMicGain. Negative
     * values invert the sample sign.
     */
    fun setMicGain(gain: Float) {
        micGain = gain
    }

    @SuppressLint("MissingPermission")
    fun start(context: Context) {
        // compareAndSet makes a second start() while running a no-op. Every early return below
        // calls stop(), which undoes what was set up so far and resets running to false, so a
        // failed start can be retried.
        if (!running.compareAndSet(false, true)) return

        voiceProcessor = VoiceProcessor(SAMPLE_RATE)

        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        usingBluetoothRoute = tryActivateBluetoothMic(audioManager!!)

        networkMonitor = NetworkQualityMonitor.initialize(context)
        networkMonitor?.start()
        // currentTransport never completes, so this collector gets its own
        // coroutine scope and keeps re-tuning the encoder on every transport change.
        transportCollector = CoroutineScope(Dispatchers.Default).launch {
            networkMonitor?.currentTransport?.collect { transport ->
                val tier = networkMonitor?.currentBitrateTier() ?: return@collect
                // The lock keeps the check and the setBitrate call together. If a tier arrives
                // before the encoder exists, only currentBitrate changes, and the init at encoder
                // creation picks it up.
                synchronized(bitrateLock) {
                    if (tier.targetBitrate != currentBitrate) {
                        currentBitrate = tier.targetBitrate
                        opusEncoder?.setBitrate(currentBitrate)
                        Log.i(
                            TAG,
                            "Bitrate adapted to ${currentBitrate}bps for transport: $transport"
                        )
                    }
                }
            }
        }

        val minBufferSize = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        // getMinBufferSize returns a negative error code for an unsupported rate or format, not an
        // exception.
        if (minBufferSize <= 0) {
            stop()
            onError("This device doesn't support 48kHz mono microphone capture")
            return
        }

        // VOICE_COMMUNICATION when routed to a Bluetooth headset, otherwise
        // UNPROCESSED where available (API 29+), falling back to plain MIC.
        val audioSource = when {
            // A Bluetooth route uses VOICE_COMMUNICATION, the source tied to the communication
            // device set in tryActivateBluetoothMic.
            usingBluetoothRoute -> MediaRecorder.AudioSource.VOICE_COMMUNICATION
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ->
                MediaRecorder.AudioSource.UNPROCESSED

            else -> MediaRecorder.AudioSource.MIC
        }
        val sourceName = when (audioSource) {
            MediaRecorder.AudioSource.MIC -> "MIC"
            MediaRecorder.AudioSource.UNPROCESSED -> "UNPROCESSED"
            else -> "VOICE_COMMUNICATION"
        }
        Log.i(TAG, "Mic source: $sourceName")

        val recorder = AudioRecord(
            audioSource,
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            minBufferSize * RECORD_BUFFER_MULTIPLIER
        )
        // A failed AudioRecord is still constructed, but left in STATE_UNINITIALIZED, so the state
        // has to be checked.
        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
            recorder.release()
            stop()
            onError("Microphone failed to initialize")
            return
        }

        // Explicitly DISABLE the hardware effects for this session.
        if (AcousticEchoCanceler.isAvailable()) {
            // create() can return null even when isAvailable() is true. The effect is tied to this
            // recorder's session id only.
            echoCanceler = AcousticEchoCanceler.create(recorder.audioSessionId)?.apply {
                enabled = false
            }
        }
        if (NoiseSuppressor.isAvailable()) {
            noiseSuppressor = NoiseSuppressor.create(recorder.audioSessionId)?.apply {
                enabled = false
            }
        }
        if (AutomaticGainControl.isAvailable()) {
            agc = AutomaticGainControl.create(recorder.audioSessionId)?.apply { enabled = false }
        }

        val encoder = OpusEncoder()
        val initResult = encoder.init(SAMPLE_RATE, currentBitrate, OPUS_COMPLEXITY)
        if (initResult != 0) {
            val msg = "Opus encoder initialization failed"
            Log.e(TAG, msg)
            recorder.release()
            stop()
            onError(msg)
            return
        }
        opusEncoder = encoder

        audioRecord = recorder
        recorder.startRecording()
        // audioRecord must be assigned before the thread starts, because captureLoop reads it once
        // and returns if it is null.
        val thread = Thread(::captureLoop, "cq-voice-capture").also { it.start() }
        captureThread = thread
        Log.i(TAG, "Capture started: ${SAMPLE_RATE}Hz mono, ${currentBitrate}bps target (native Opus)")
    }

    fun stop() {
        // Clearing running first also tells captureLoop to exit its while loop. When capture is
        // not running, stop() does nothing at all.
        if (!running.getAndSet(false)) return
        // The join waits at most 1000ms, so stop() cannot hang on a stuck read.
        captureThread?.join(1000)
        captureThread = null
        // The recorder is stopped and released only after the join, so by then the loop has
        // normally left read().
        runCatching { audioRecord?.stop() }
        runCatching { audioRecord?.release() }
        audioRecord = null

        // The mode and communication device are only restored if start() changed them. Otherwise
        // the system audio mode is left as it was.
        if (usingBluetoothRoute) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                runCatching { audioManager?.clearCommunicationDevice() }
            }
            runCatching { audioManager?.mode = AudioManager.MODE_NORMAL }
        }
        usingBluetoothRoute = false
        audioManager = null
        runCatching { echoCanceler?.release() }
        echoCanceler = null
        runCatching { noiseSuppressor?.release() }
        noiseSuppressor = null
        runCatching { agc?.release() }
        agc = null

        // encodeFrame tolerates a null processor, so a frame still in flight after stop() is
        // encoded unprocessed.
        voiceProcessor = null

        networkMonitor?.stop()
        networkMonitor = null
        transportCollector?.cancel()
        transportCollector = null

        runCatching { opusEncoder?.release() }
        opusEncoder = null
    }

    /**
     * On Android 12+ (API 31), looks through the currently available
     * communication devices ([AudioManager.getAvailableCommunicationDevices])
     * for one whose [AudioDeviceInfo.getType] is
     * [AudioDeviceInfo.TYPE_BLE_HEADSET]. If one is present, puts the system
     * into [AudioManager.MODE_IN_COMMUNICATION] and routes communication audio
     * to that device via [AudioManager.setCommunicationDevice], so
     * [captureLoop] reads the headset's mic instead of the built-in one.
     *
     * Below API 31, or with no such headset available, this is a no-op.
     * Returns whether the headset route was actually activated, which also
     * decides which [AudioRecord] source [start] uses.
     */
    private fun tryActivateBluetoothMic(audioManager: AudioManager): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
        // Only the first listed BLE headset is tried. Other Bluetooth types never qualify.
        val communicationDevice = audioManager.availableCommunicationDevices
            .firstOrNull { it.type == AudioDeviceInfo.TYPE_BLE_HEADSET } ?: return false

        // The mode is switched before the routing call. It is reverted to MODE_NORMAL below if the
        // device is rejected.
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        // setCommunicationDevice() can still reject a listed device -- revert
        // to MODE_NORMAL in that case and keep using the built-in mic.
        val applied = audioManager.setCommunicationDevice(communicationDevice)
        if (applied) {
            Log.i(
                TAG,
                "LE Audio headset detected -- routing mic capture to it"
            )
        } else {
            Log.w(
                TAG,
                "LE Audio headset present but setCommunicationDevice was rejected -- using built-in mic"
            )
            audioManager.mode = AudioManager.MODE_NORMAL
        }
        return applied
    }

    /**
     * Reads [FRAME_SAMPLES] shorts per cycle (one 10ms frame at
     * [SAMPLE_RATE]) and encodes each read until [stop] is called.
     */
    private fun captureLoop() {
        val recorder = audioRecord ?: return
        // This raises only the capture thread's own scheduling priority, so reads keep pace with
        // the 10ms frames.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
        val buffer = ShortArray(FRAME_SAMPLES)
        var framesLogged = 0
        var totalFrames = 0
        while (running.get()) {
            val read = recorder.read(buffer, 0, buffer.size)
            // A read of 0 or a negative error code is skipped, and the loop tries again while
            // running.
            if (read <= 0) continue
            // Only the first 10 frames log their encoded size.
            encodeFrame(buffer, read, logThisFrame = framesLogged < 10)
            if (framesLogged < 10) framesLogged++
            totalFrames++
            if (totalFrames % LEVEL_LOG_INTERVAL_FRAMES == 0) {
                // voiceProcessor may already be cleared by stop(), in which case the level log is
                // skipped.
                voiceProcessor?.let { vp ->
                    Log.d(
                        TAG,
                        "AGC levels: in ${"%.1f".format(vp.lastInputPeakDb)} dBFS -> out ${"%.1f".format(vp.lastOutputPeakDb)} dBFS"
                    )
                }
            }
        }
    }

    private fun encodeFrame(pcm: ShortArray, length: Int, logThisFrame: Boolean) {
        // VoiceProcessor works on the frame in place, then the user's mic gain
        // is applied on top before encoding.
        voiceProcessor?.process(pcm, length)
        // Gain runs after VoiceProcessor, so processor levels are measured before the user's gain.
        applyMicGain(pcm, length)

        val encoder = opusEncoder ?: return
        // Frames that fail to encode (null) or encode to nothing are dropped.
        val encodedBytes = encoder.encodePCM(pcm) ?: return
        if (encodedBytes.isEmpty()) return
        if (logThisFrame) {
            Log.d(TAG, "Captured $length samples -> encoded ${encodedBytes.size} Opus bytes")
        }
        onEncodedFrame(encodedBytes)
    }

    /**
     * Scales the first [length] samples by [micGain] in place. Does nothing at
     * exactly 1.0; otherwise multiplies and clamps to the signed 16-bit range
     * so an amplified peak can't wrap around. Runs after [VoiceProcessor] and
     * before Opus encoding, so the gained audio is what gets encoded.
     */
    private fun applyMicGain(pcm: ShortArray, length: Int) {
        // Gain is read once per frame, so a setMicGain() call mid-frame applies from the next
        // frame.
        val gain = micGain
        // Exact equality: any other value, even 1.0001, takes the multiply path.
        if (gain == 1.0f) return
        for (i in 0 until length) {
            // toInt() truncates toward zero. Example: 20000 at gain 2.0 gives 40000, clamped to
            // 32767; -20000 gives -32768.
            val scaled = (pcm[i] * gain).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            pcm[i] = scaled.toShort()
        }
    }

    companion object {
        private const val TAG = "VoiceCaptureManager"
        /**
         * FRAME_SAMPLES is therefore 480 shorts per read.
         */
        private const val SAMPLE_RATE = 48000

        // 10ms of audio at SAMPLE_RATE.
        private const val FRAME_SAMPLES = SAMPLE_RATE / 100

        // Initial Opus target bitrate; adapted at runtime from NetworkQualityMonitor.
        private const val BITRATE = 40_000

        // Opus encoder complexity (0-10, higher = better quality at the cost
        // of more CPU).
        private const val OPUS_COMPLEXITY = 5

        // How often (in frames) to log AGC input/output peak levels -- at
        // 10ms per frame, this is once per second.
        private const val LEVEL_LOG_INTERVAL_FRAMES = 100

        // AudioRecord's own internal buffer relative to minBufferSize -- more
        // headroom than the bare minimum avoids overruns if the consumer
        // briefly stalls.
        private const val RECORD_BUFFER_MULTIPLIER = 4
    }
}
