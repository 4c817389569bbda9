package com.obberio.cq.audio.dsp

import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertTrue
import org.junit.Test

class VoiceProcessorTest {
    private fun frame(index: Int, peak: Double) =
        ShortArray(480) { (peak * 32767 * sin(2 * PI * 200 * (index * 480 + it) / 48_000)).toInt().toShort() }

    @Test
    fun quietSpeechIsRaisedAndLoudSpeechHeldBelowTheLimit() {
        val quiet = VoiceProcessor(48_000).apply { repeat(200) { process(frame(it, 0.003), 480) } }
        assertTrue(quiet.lastOutputPeakDb > quiet.lastInputPeakDb + 15)

        val loud = VoiceProcessor(48_000)
        // The first frame overshoots 16 bits (make-up gain before the compressor has caught up);
        // it must be clamped, never wrapped round to the opposite sign.
        val input = frame(0, 1.0)
        val output = input.copyOf().also { loud.process(it, it.size) }
        assertTrue(input.indices.all { input[it] * output[it] >= 0 })
        repeat(200) { loud.process(frame(it + 1, 1.0), 480) }
        assertTrue(loud.lastOutputPeakDb < -12)
    }
}
