package com.obberio.cq.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Monitors network quality and provides adaptive connection parameters for CQ Network.
 * 
 * This monitor tracks network type (WiFi vs cellular) and provides recommendations
 * for bitrate, frame size, and transport selection (UDP vs TCP tunnel) based on the
 * current network type.
 */
class NetworkQualityMonitor private constructor(
    context: Context
) {
    companion object {
        private const val TAG = "NetworkQualityMonitor"
        @Volatile
        private var sharedInstance: NetworkQualityMonitor? = null
        val instance: NetworkQualityMonitor?
            get() = sharedInstance

        /**
         * Initialize the shared NetworkQualityMonitor instance.
         */
        fun initialize(context: Context): NetworkQualityMonitor {
            return sharedInstance ?: synchronized(this) {
                sharedInstance ?: NetworkQualityMonitor(context).also { sharedInstance = it }
            }
        }

        /**
         * Shutdown the shared NetworkQualityMonitor instance.
         */
        fun shutdown() {
            sharedInstance?.stop()
            sharedInstance = null
        }
    }

    /**
     * Network transport type classification.
     */
    enum class TransportType {
        WIFI,           // WiFi network
        CELLULAR,       // Cellular network
        ETHERNET,       // Wired ethernet
        VPN,            // VPN tunnel
        UNKNOWN,        // Could not determine
        NONE            // No network connectivity
    }

    /**
     * Bitrate recommendation for a given network type.
     */
    data class BitrateTier(
        val minBitrate: Int,        // Minimum acceptable bitrate
        val targetBitrate: Int,     // Recommended bitrate
        val maxBitrate: Int,        // Maximum bitrate to use
        val frameSizeMs: Int = 10   // Recommended frame size (ms)
    )

    private val connectivityManager: ConnectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    
    private var registered = false
    private var monitorJob: Job? = null

    // Current state
    private val _currentTransport = MutableStateFlow(TransportType.UNKNOWN)
    val currentTransport: StateFlow<TransportType> = _currentTransport

    /**
     * Bitrate tiers for different network types.
     * Higher bitrates = better quality but more bandwidth.
     */
    private val bitrateByTransport = mapOf(
        TransportType.WIFI to BitrateTier(
            minBitrate = 16000,
            targetBitrate = 40000,
            maxBitrate = 40000,
            frameSizeMs = 10
        ),
        TransportType.CELLULAR to BitrateTier(
            minBitrate = 8000,
            targetBitrate = 12000,
            maxBitrate = 24000,
            frameSizeMs = 10
        ),
        TransportType.ETHERNET to BitrateTier(
            minBitrate = 24000,
            targetBitrate = 40000,
            maxBitrate = 64000,
            frameSizeMs = 10
        ),
        TransportType.VPN to BitrateTier(
            minBitrate = 8000,
            targetBitrate = 12000,
            maxBitrate = 16000,
            frameSizeMs = 10
        ),
        TransportType.UNKNOWN to BitrateTier(
            minBitrate = 8000,
            targetBitrate = 12000,
            maxBitrate = 16000,
            frameSizeMs = 10
        ),
        TransportType.NONE to BitrateTier(
            minBitrate = 6000,
            targetBitrate = 8000,
            maxBitrate = 12000,
            frameSizeMs = 10
        )
    )

    /**
     * Get recommended bitrate tier for current network.
     */
    fun currentBitrateTier(): BitrateTier {
        // Every TransportType has an entry, so the UNKNOWN fallback matters only if an entry is
        // removed. For CELLULAR this yields target 12000 within 8000 to 24000.
        return bitrateByTransport[_currentTransport.value] ?: bitrateByTransport[TransportType.UNKNOWN]!!
    }

    /**
     * Check if we should prefer TCP tunnel over UDP for the current network.
     * Returns true for cellular, VPN, unknown or no network.
     */
    fun shouldPreferTcpTunnel(): Boolean {
        // With no else branch, adding a TransportType fails to compile until it is placed here.
        return when (_currentTransport.value) {
            TransportType.CELLULAR -> true
            TransportType.VPN -> true
            TransportType.UNKNOWN -> true
            TransportType.NONE -> true
            TransportType.WIFI -> false
            TransportType.ETHERNET -> false
        }
    }

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            // Only the active network carries the traffic; another one kept up in the background
            // does not change the transport.
            if (network == connectivityManager.activeNetwork) updateTransportType(networkCapabilities)
        }

        override fun onLost(network: Network) {
            // The transport follows the active network that stays up, or NONE when there is none.
            val capabilities = connectivityManager.activeNetwork?.takeIf { it != network }
                ?.let { connectivityManager.getNetworkCapabilities(it) }
            if (capabilities != null) updateTransportType(capabilities) else _currentTransport.value = TransportType.NONE
        }
    }

    /**
     * Start network quality monitoring.
     */
    fun start() {
        if (registered) return

        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        // Registering before reading the active network means a change from here on still reaches
        // the callback rather than being missed.
        connectivityManager.registerNetworkCallback(request, networkCallback)
        registered = true

        // Check current network immediately
        val activeNetwork = connectivityManager.activeNetwork
        if (activeNetwork != null) {
            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            // With an active network but null capabilities, the previous value is kept, which is
            // UNKNOWN on first start.
            if (capabilities != null) {
                updateTransportType(capabilities)
            }
        } else {
            _currentTransport.value = TransportType.NONE
        }

        Log.i(TAG, "Network quality monitoring started")
    }

    /**
     * Stop network quality monitoring.
     */
    fun stop() {
        // Unregistering a callback that was never registered throws, so the flag guards it.
        if (!registered) return

        connectivityManager.unregisterNetworkCallback(networkCallback)
        registered = false
        monitorJob?.cancel()
        monitorJob = null

        Log.i(TAG, "Network quality monitoring stopped")
    }

    private fun updateTransportType(capabilities: NetworkCapabilities) {
        // Order matters: the first matching transport wins. A VPN that also reports TRANSPORT_WIFI
        // is classed WIFI, and VPN applies only when no ethernet, Wi-Fi or cellular transport is
        // listed.
        val newTransport = when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> TransportType.ETHERNET
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> TransportType.WIFI
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> TransportType.CELLULAR
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> TransportType.VPN
            else -> TransportType.UNKNOWN
        }

        // StateFlow already drops equal values; the check keeps the log to real changes.
        if (_currentTransport.value != newTransport) {
            _currentTransport.value = newTransport
            Log.i(TAG, "Network transport changed: $newTransport")
        }
    }
}
