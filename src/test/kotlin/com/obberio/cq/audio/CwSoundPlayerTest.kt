/*
 * Plays the 73 CW message through CwSoundPlayer and captures the PCM that Robolectric's AudioTrack
 * shadow records, checking its exact byte count and that it is not silent.
 */
package com.obberio.cq.audio

import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class CwSoundPlayerTest {
    @Test
    fun seventyThreeIsKeyedAsMorseTone() {
        // Copy-on-write list because the listener may be called from the player's thread while the
        // test thread polls it.
        val written = CopyOnWriteArrayList<ByteArray>()
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> written += data }
        ShadowAudioTrack.addAudioDataListener(listener)
        try {
            CwSoundPlayer.play73()
            val deadline = System.currentTimeMillis() + 5_000
            // Polls every 10 ms for up to 5 s, since play73 returns before the data is written.
            while (written.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(10)
        } finally {
            // The shadow's listener registry is static, so the listener is removed in finally even
            // when the wait fails.
            ShadowAudioTrack.removeAudioDataListener(listener)
        }
        // "--... ...--": 13 + 3 + 13 units of 60 ms (20 wpm), 16-bit samples at 22.05 kHz.
        val pcm = written.single()
        // 22,050 samples/s × 0.060 s = 1,323 samples per unit; 29 units × 1,323 × 2 bytes = 76,734
        // bytes. single() also requires the whole message to arrive in one write.
        assertEquals(29 * 1323 * 2, pcm.size)
        assertTrue(pcm.any { it != 0.toByte() })
    }
}
