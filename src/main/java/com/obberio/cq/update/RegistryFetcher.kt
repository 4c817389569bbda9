package com.obberio.cq.update

import android.util.Log
import com.obberio.cq.ui.connections.DirectoryServer
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * Fetches the server directory from the registry HTTP API.
 */
object RegistryFetcher {
    private const val TAG = "RegistryFetcher"

    const val DefaultRegistryUrl = "https://directory.example/registry"

    private const val TIMEOUT_MS = 10_000
    private const val MAX_ATTEMPTS = 3
    private const val INITIAL_RETRY_DELAY_MS = 500L

    /**
     * Extra fields in a listing are ignored rather than raising SerializationException.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Fetches all registered servers from `<registryUrl>/servers`, retrying
     * up to [MAX_ATTEMPTS] times with exponential backoff on I/O failure.
     * Returns an empty list if every attempt fails or the response can't be parsed.
     */
    suspend fun fetchServers(registryUrl: String = DefaultRegistryUrl): List<DirectoryServer> =
        withContext(Dispatchers.IO) {
            repeat(MAX_ATTEMPTS) { attempt ->
                try {
                    // A successful fetch returns straight out of withContext, ending the loop.
                    return@withContext fetchOnce(registryUrl)
                } catch (e: IOException) {
                    Log.w(TAG, "Registry fetch attempt ${attempt + 1}/$MAX_ATTEMPTS failed: ${e.message}")
                    if (attempt < MAX_ATTEMPTS - 1) {
                        // Waits 500 ms after the first failure and 1000 ms after the second; no
                        // wait follows the final attempt.
                        delay(INITIAL_RETRY_DELAY_MS shl attempt)
                    }
                } catch (e: SerializationException) {
                    // A body that fails to parse ends the fetch at once without further attempts.
                    Log.w(TAG, "Registry response could not be parsed: ${e.message}")
                    return@withContext emptyList()
                }
            }
            // Reached only when every attempt threw IOException.
            emptyList()
        }

    private fun fetchOnce(registryUrl: String): List<DirectoryServer> {
        val conn = (URL("$registryUrl/servers").openConnection() as HttpURLConnection).apply {
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
        }
        // Non-200 statuses become IOException so they are retried like connection failures.
        val status = conn.responseCode
        if (status != HttpURLConnection.HTTP_OK) {
            conn.disconnect()
            throw IOException("Registry responded with HTTP $status")
        }
        val response = conn.inputStream.bufferedReader().use { it.readText() }
        return json.decodeFromString<List<RegistryListing>>(response).map { it.toDirectoryServer() }
    }

    /**
     * The description falls back to the domain, voice.host takes precedence
     * over the domain, and voice.port wins over the default Mumble port.
     */
    private fun RegistryListing.toDirectoryServer(): DirectoryServer = DirectoryServer(
        description ?: domain,
        voice?.host ?: domain,
        voice?.port ?: 64738,
    )
}
