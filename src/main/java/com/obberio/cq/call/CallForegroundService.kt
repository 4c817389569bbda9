package com.obberio.cq.call

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.obberio.cq.R

/**
 * Keeps the process in the foreground while a call is connected, with an ongoing notification
 * naming the server. Started and stopped by DefaultMumbleRepository.
 */
class CallForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val host = intent?.getStringExtra(EXTRA_HOST).orEmpty()
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification(host), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
            } else {
                startForeground(NOTIFICATION_ID, notification(host))
            }
        } catch (e: Exception) {
            // A microphone-type service is refused without RECORD_AUDIO (receive-only sessions).
            Log.w(TAG, "Call service could not go to the foreground", e)
            stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    private fun notification(host: String): Notification {
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Call", NotificationManager.IMPORTANCE_LOW)
        )
        val open = packageManager.getLaunchIntentForPackage(packageName)?.let {
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE)
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Connected to $host")
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val TAG = "CallForegroundService"
        private const val CHANNEL_ID = "call"
        private const val NOTIFICATION_ID = 1
        private const val EXTRA_HOST = "host"

        fun start(context: Context, host: String) {
            try {
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, CallForegroundService::class.java).putExtra(EXTRA_HOST, host),
                )
            } catch (e: IllegalStateException) {
                // Android refuses a foreground service started from the background (e.g. a
                // reconnect while the app is hidden); the call itself goes on without it.
                Log.w(TAG, "Call service not started", e)
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, CallForegroundService::class.java))
        }
    }
}
