/*
 * Starts CallForegroundService through its companion helper and checks that it posts a single
 * ongoing notification naming the host. It then stops the service and checks that the notification
 * is gone once the service is destroyed.
 */
package com.obberio.cq.call

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallForegroundServiceTest {
    @Test
    fun notificationNamesTheHostWhileTheCallLasts() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        CallForegroundService.start(app, "voice.example.org")
        // Robolectric only records the start request, so the captured intent is handed to a built
        // service and its create and start command are run by hand. Destroy is likewise called
        // explicitly further down.
        val service = Robolectric.buildService(CallForegroundService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        val posted = notifications.allNotifications.single()
        assertTrue(posted.extras.getString(Notification.EXTRA_TEXT)!!.contains("voice.example.org"))
        assertTrue(posted.flags and Notification.FLAG_ONGOING_EVENT != 0)

        CallForegroundService.stop(app)
        assertEquals(CallForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        assertTrue(notifications.allNotifications.isEmpty())
    }
}
