/*
 * Feeds a RemoteTalkTracker packets from numbered talkers and checks the exact order of its start
 * and stop callbacks. The callbacks append to a thread-safe list because the stop after silence
 * arrives while the test thread sleeps.
 */
package com.obberio.cq.audio

import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Test

class RemoteTalkTrackerTest {
    @Test
    fun reportsEachTalkerStartingAndStopping() {
        val events = CopyOnWriteArrayList<String>()
        val tracker = RemoteTalkTracker({ events += "start $it" }, { events += "stop $it" }, timeoutMs = 200)
        tracker.onPacket(5) // not tracking yet
        tracker.start()
        // Packets 20 ms apart stay inside the 200 ms timeout, so these five make one burst with a
        // single start.
        repeat(5) { tracker.onPacket(7); Thread.sleep(20) }
        assertEquals(listOf("start 7"), events)
        Thread.sleep(600)
        assertEquals(listOf("start 7", "stop 7"), events)
        // stop() ends a burst still in progress and ignores later packets.
        tracker.onPacket(8)
        tracker.stop()
        tracker.onPacket(9)
        Thread.sleep(300)
        assertEquals(listOf("start 7", "stop 7", "start 8", "stop 8"), events)
    }
}
