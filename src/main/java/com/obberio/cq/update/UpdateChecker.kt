package com.obberio.cq.update

import android.util.Log
import com.obberio.cq.data.SettingsRepository
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

object UpdateChecker {
    private const val TAG = "UpdateChecker"
    private const val TIMEOUT_MS = 10_000

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Reads the manifest from `<directory address>/update` and returns it only when its version
     * code is higher than [installedVersionCode]. Any failure (network, HTTP status, parse) gives
     * null, the same as "no update".
     */
    suspend fun checkForUpdate(installedVersionCode: Long): UpdateManifest? {
        // Read on the caller's thread, so a check sees the address current when it was started.
        val address = SettingsRepository.directoryAddress.value
        return withContext(Dispatchers.IO) { fetch("$address/update", installedVersionCode) }
    }

    private fun fetch(url: String, installedVersionCode: Long): UpdateManifest? {
        return try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
            }
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "Update manifest responded with HTTP ${conn.responseCode}")
                return null
            }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            json.decodeFromString<UpdateManifest>(body).takeIf { it.versionCode > installedVersionCode }
        } catch (e: Exception) {
            Log.w(TAG, "Update check failed: ${e.message}")
            null
        }
    }
}
