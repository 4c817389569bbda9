package com.obberio.cq.audio.dsp

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt

// Level conversions
private const val DB_PER_DECADE = 20.0
/**
 * At this floor, 20 * log10(1e-6) gives -120 dB, below the -96 dB silence floor.
 */
private const val MIN_LINEAR_FOR_DB = 1e-06
private const val SILENCE_FLOOR_DB = -96.0
private const val MS_TO_SECONDS = 0.001

// 16-bit PCM scaling
private const val PCM16_MAX_POSITIVE = 32767.0
/**
 * Dividing by 32768 maps -32768 to exactly -1.0, while 32767 maps to about 0.99997.
 */
private const val PCM16_SCALE = 32768.0

// Optical compressor defaults
private const val OPTO_DEFAULT_ATTACK_MS = 10.0
private const val OPTO_DEFAULT_FAST_RELEASE_MS = 60.0
private const val OPTO_DEFAULT_MAKEUP_DB = 8.0
private const val OPTO_DEFAULT_RATIO = 3.0
private const val OPTO_DEFAULT_SLOW_RELEASE_MS = 100.0
private const val OPTO_DEFAULT_THRESHOLD_DB = -30.0
// Gain reduction at which the release has slowed all the way to the slow release time.
private const val OPTO_SLOW_RELEASE_DEPTH_DB = 10.0

// Leveler defaults
private const val LEVELER_DEFAULT_ATTACK_MS = 300.0
private const val LEVELER_DEFAULT_MAX_BOOST_DB = 30.0
private const val LEVELER_DEFAULT_MAX_CUT_DB = 20.0
private const val LEVELER_DEFAULT_RELEASE_MS = 20.0
private const val LEVELER_DEFAULT_TARGET_DB = -28.0

/**
 * Speech levelling for one capture stream: a slow leveler that brings each frame's peak toward
 * the target, then an optical-style compressor with make-up gain. Works on 16-bit frames in place.
 */
class VoiceProcessor(private val sampleRate: Int) {
    /** Peak of the last frame before processing, in dBFS (never below the silence floor). */
    @Volatile
    var lastInputPeakDb: Double = SILENCE_FLOOR_DB
        private set

    /** Peak of the last frame after processing, in dBFS (never below the silence floor). */
    @Volatile
    var lastOutputPeakDb: Double = SILENCE_FLOOR_DB
        private set

    private var levelerGainDb = 0.0
    private var reductionDb = 0.0

    private val optoAttack = sampleCoefficient(OPTO_DEFAULT_ATTACK_MS)
    private val optoFastRelease = sampleCoefficient(OPTO_DEFAULT_FAST_RELEASE_MS)
    private val optoSlowRelease = sampleCoefficient(OPTO_DEFAULT_SLOW_RELEASE_MS)
    private val optoSlope = 1.0 - 1.0 / OPTO_DEFAULT_RATIO

    fun process(pcm: ShortArray, length: Int) {
        val n = length.coerceAtMost(pcm.size)
        if (n <= 0) return
        var inPeak = 0.0
        for (i in 0 until n) inPeak = max(inPeak, abs(pcm[i] / PCM16_SCALE))
        lastInputPeakDb = toDb(inPeak)

        // Leveler: one step per frame toward the gain that puts this frame's peak on the target;
        // a cut moves at the attack time, a boost at the release time. The step is ramped across
        // the frame so the gain never jumps.
        val wantedDb = (LEVELER_DEFAULT_TARGET_DB - lastInputPeakDb)
            .coerceIn(-LEVELER_DEFAULT_MAX_CUT_DB, LEVELER_DEFAULT_MAX_BOOST_DB)
        val timeMs = if (wantedDb < levelerGainDb) LEVELER_DEFAULT_ATTACK_MS else LEVELER_DEFAULT_RELEASE_MS
        val frameMs = n / (sampleRate * MS_TO_SECONDS)
        val startGain = toLinear(levelerGainDb)
        levelerGainDb += (wantedDb - levelerGainDb) * (1.0 - exp(-frameMs / timeMs))
        val endGain = toLinear(levelerGainDb)

        var outPeak = 0.0
        for (i in 0 until n) {
            val x = pcm[i] / PCM16_SCALE * (startGain + (endGain - startGain) * (i + 1) / n)
            // Optical compressor: the deeper the gain reduction, the slower it lets go.
            val targetReduction = max(0.0, toDb(abs(x)) - OPTO_DEFAULT_THRESHOLD_DB) * optoSlope
            val coefficient = if (targetReduction > reductionDb) {
                optoAttack
            } else {
                val depth = (reductionDb / OPTO_SLOW_RELEASE_DEPTH_DB).coerceIn(0.0, 1.0)
                optoFastRelease + (optoSlowRelease - optoFastRelease) * depth
            }
            reductionDb = targetReduction + (reductionDb - targetReduction) * coefficient
            val y = (x * toLinear(OPTO_DEFAULT_MAKEUP_DB - reductionDb) * PCM16_SCALE)
                .coerceIn(-PCM16_SCALE, PCM16_MAX_POSITIVE)
            pcm[i] = y.roundToInt().toShort()
            outPeak = max(outPeak, abs(y) / PCM16_SCALE)
        }
        lastOutputPeakDb = toDb(outPeak)
    }

    /** Per-sample smoothing coefficient for a time constant in milliseconds. */
    private fun sampleCoefficient(timeMs: Double): Double = exp(-1.0 / (timeMs * MS_TO_SECONDS * sampleRate))

    private fun toDb(linear: Double): Double =
        max(DB_PER_DECADE * log10(max(linear, MIN_LINEAR_FOR_DB)), SILENCE_FLOOR_DB)

    private fun toLinear(db: Double): Double = 10.0.pow(db / DB_PER_DECADE)
}
