package com.obberio.cq.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import com.obberio.cq.R

/**
 * The PTT chirps: [playOn] / [playOff] play R.raw.ptt_on / R.raw.ptt_off, at full volume for
 * one's own transmission and quieter for another talker's (own = false).
 */
class PttSoundPlayer(context: Context) {
    private val pool = SoundPool.Builder()
        .setMaxStreams(2)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
        .build()
    private val onSound = pool.load(context, R.raw.ptt_on, 1)
    private val offSound = pool.load(context, R.raw.ptt_off, 1)

    fun playOn(own: Boolean = true) = play(onSound, own)

    fun playOff(own: Boolean = true) = play(offSound, own)

    /** After release, play calls are silently ignored by the pool. */
    fun release() = pool.release()

    private fun play(sound: Int, own: Boolean) {
        val volume = if (own) 1f else OTHER_TALKER_VOLUME
        pool.play(sound, volume, volume, 1, 0, 1f)
    }

    private companion object {
        const val OTHER_TALKER_VOLUME = 0.5f
    }
}
