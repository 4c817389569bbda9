package com.obberio.cq.audio

import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/**
 * Turns the voice packets of other talkers into start/stop events: [onStart] when a session's
 * first packet arrives, [onStop] once no packet has come from it for [timeoutMs]. Packets are
 * only tracked between [start] and [stop]; stop() reports every session still talking as stopped.
 */
class RemoteTalkTracker(
    private val onStart: (Long) -> Unit,
    private val onStop: (Long) -> Unit,
    private val timeoutMs: Long = 400L,
) {
    private val lastPacketMs = ConcurrentHashMap<Long, Long>()

    @Volatile
    private var ticker: Thread? = null

    @Synchronized
    fun start() {
        if (ticker != null) return
        val tickMs = (timeoutMs / 4).coerceIn(10L, 100L)
        ticker = thread(name = "cq-talk-tracker", isDaemon = true) {
            try {
                while (!Thread.currentThread().isInterrupted) {
                    Thread.sleep(tickMs)
                    expire(System.currentTimeMillis() - timeoutMs)
                }
            } catch (_: InterruptedException) {
            }
        }
    }

    @Synchronized
    fun stop() {
        val running = ticker ?: return
        ticker = null
        running.interrupt()
        expire(Long.MAX_VALUE)
    }

    fun onPacket(sessionId: Long) {
        if (ticker == null) return
        if (lastPacketMs.put(sessionId, System.currentTimeMillis()) == null) onStart(sessionId)
    }

    private fun expire(cutoffMs: Long) {
        for ((sessionId, lastMs) in lastPacketMs) {
            // remove(key, value) fails if a packet arrived meanwhile, so that talker keeps going.
            if (lastMs <= cutoffMs && lastPacketMs.remove(sessionId, lastMs)) onStop(sessionId)
        }
    }
}
