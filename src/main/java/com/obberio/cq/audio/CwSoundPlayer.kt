package com.obberio.cq.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Morse cues, synthesised as a 700 Hz tone at 20 wpm and played one after another on a
 * background thread, so callers never block.
 */
object CwSoundPlayer {
    private const val TAG = "CwSoundPlayer"
    private const val SAMPLE_RATE = 22_050
    private const val TONE_HZ = 700.0
    private const val AMPLITUDE = 0.5 * Short.MAX_VALUE

    // One dot at 20 wpm (PARIS timing: 1200 ms / wpm).
    private const val UNIT_MS = 60
    private const val RAMP_MS = 5

    private val morse = mapOf(
        'C' to "-.-.", 'Q' to "--.-", 'R' to ".-.", 'S' to "...", 'K' to "-.-",
        '7' to "--...", '3' to "...--",
    )
    private val player = Executors.newSingleThreadExecutor { Thread(it, "cq-cw").apply { isDaemon = true } }

    fun playConnected() = play("R")

    fun playDisconnected() = play("SK")

    fun playCq() = play("CQ")

    fun play73() = play("73")

    private fun play(text: String) {
        player.execute {
            try {
                playPcm(synthesise(text))
            } catch (e: Exception) {
                Log.w(TAG, "Cue \"$text\" failed", e)
            }
        }
    }

    /** 16-bit little-endian mono PCM: element gap 1 unit, letter gap 3, dot 1, dash 3. */
    private fun synthesise(text: String): ByteArray {
        val unit = SAMPLE_RATE * UNIT_MS / 1000
        val keying = mutableListOf<Pair<Boolean, Int>>()
        text.forEachIndexed { letter, c ->
            if (letter > 0) keying += false to 3 * unit
            morse.getValue(c).forEachIndexed { element, symbol ->
                if (element > 0) keying += false to unit
                keying += true to (if (symbol == '-') 3 else 1) * unit
            }
        }
        val pcm = ByteArray(keying.sumOf { it.second } * 2)
        val ramp = SAMPLE_RATE * RAMP_MS / 1000
        var offset = 0
        for ((on, samples) in keying) {
            if (on) {
                for (i in 0 until samples) {
                    // Raised-cosine edges keep the keying free of clicks.
                    val edge = min(i, samples - 1 - i)
                    val envelope = if (edge < ramp) 0.5 - 0.5 * cos(PI * edge / ramp) else 1.0
                    val s = (AMPLITUDE * envelope * sin(2 * PI * TONE_HZ * i / SAMPLE_RATE)).toInt()
                    pcm[2 * (offset + i)] = s.toByte()
                    pcm[2 * (offset + i) + 1] = (s shr 8).toByte()
                }
            }
            offset += samples
        }
        return pcm
    }

    private fun playPcm(pcm: ByteArray) {
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build()
            )
            .setBufferSizeInBytes(pcm.size)
            .setTransferMode(AudioTrack.MODE_STATIC)
            .build()
        try {
            track.write(pcm, 0, pcm.size)
            track.play()
            // A static track plays on its own; it is released once the cue has had time to finish.
            Thread.sleep(pcm.size / 2 * 1000L / SAMPLE_RATE + UNIT_MS)
        } finally {
            track.release()
        }
    }
}
