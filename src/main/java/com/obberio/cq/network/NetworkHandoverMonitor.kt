/*
 * Watches internet-capable networks through a ConnectivityManager callback and passes changes on.
 * A lost or unavailable network tells the Mumble client handle to handle a network change, and a
 * network coming up runs the supplied callback. The companion's initialize creates a single
 * process-wide instance, but start must then be called to register the callback. The companion's
 * shutdown unregisters the callback and clears the instance, so a later initialize builds a fresh
 * one.
 */
package com.obberio.cq.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import com.obberio.cq.data.MumbleClientHandle

/**
 * Monitors network connectivity changes and signals MumbleClient on handovers.
 *
 * This monitor registers a [ConnectivityManager.NetworkCallback] so it watches for
 * network loss. When a loss is detected, it immediately notifies MumbleClient; when a
 * network becomes available, it invokes the supplied callback.
 *
 * Usage:
 * - Initialize once: NetworkHandoverMonitor.initialize(app, mumbleClient, ...)
 * - Shutdown: NetworkHandoverMonitor.shutdown()
 */
class NetworkHandoverMonitor private constructor(
    context: Context,
    private val mumbleClient: MumbleClientHandle,
    private val onNetworkAvailable: () -> Unit
) {
    companion object {
        private const val TAG = "NetworkHandoverMonitor"
        @Volatile
        private var sharedInstance: NetworkHandoverMonitor? = null
        val instance: NetworkHandoverMonitor?
            get() = sharedInstance

        /**
         * Once an instance exists, later calls return it and ignore their arguments, so the first
         * caller's client and callback stay in effect until shutdown.
         */
        fun initialize(context: Context, mumbleClient: MumbleClientHandle, onNetworkAvailable: () -> Unit = {}): NetworkHandoverMonitor {
            return sharedInstance ?: synchronized(this) {
                // The second null check inside the lock keeps two racing threads from each
                // building an instance.
                sharedInstance ?: NetworkHandoverMonitor(context, mumbleClient, onNetworkAvailable).also { sharedInstance = it }
            }
        }

        fun shutdown() {
            sharedInstance?.shutdown()
            // Clearing the instance after unregistering stops initialize from handing back the
            // stopped monitor.
            sharedInstance = null
        }
    }

    private val connectivityManager: ConnectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Makes start and shutdown idempotent, since ConnectivityManager rejects registering the same
     * callback twice or unregistering one it does not hold.
     */
    private var registered = false

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onLost(network: Network) {
            Log.i(TAG, "Network lost - potential handover, signaling MumbleClient")
            mumbleClient.handleNetworkChange()
        }

        override fun onUnavailable() {
            Log.w(TAG, "Network unavailable - signaling MumbleClient")
            mumbleClient.handleNetworkChange()
        }

        // Fires once for each matching network that comes up, so the callback can run several
        // times.
        override fun onAvailable(network: Network) {
            Log.i(TAG, "Network available - retrying any pending reconnect now")
            onNetworkAvailable()
        }
    }

    fun start() {
        if (registered) return
        // Only networks with the internet capability are reported.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        connectivityManager.registerNetworkCallback(request, networkCallback)
        registered = true
        Log.i(TAG, "Network handover monitoring started")
    }

    fun shutdown() {
        if (!registered) return
        connectivityManager.unregisterNetworkCallback(networkCallback)
        registered = false
        Log.i(TAG, "Network handover monitoring stopped")
    }
}
