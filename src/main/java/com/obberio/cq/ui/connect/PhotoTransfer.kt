package com.obberio.cq.ui.connect

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Longest side, in pixels, of a photo as it is shared. */
private const val MAX_SHARED_PHOTO_SIDE = 1280
private const val SHARED_PHOTO_JPEG_QUALITY = 80

/** Fetches [url] with an HTTP GET and decodes it; null on any failure. */
internal suspend fun downloadBitmap(url: String): Bitmap? = withContext(Dispatchers.IO) {
    runCatching {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 20_000
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) null
            else connection.inputStream.use { BitmapFactory.decodeStream(it) }
        } finally {
            connection.disconnect()
        }
    }.getOrNull()
}

/**
 * Reads the picked image, scales it so its longest side is at most [MAX_SHARED_PHOTO_SIDE] and
 * compresses it to JPEG; null if it can't be read or decoded.
 */
internal suspend fun compressPhotoForSharing(context: Context, uri: Uri): ByteArray? = withContext(Dispatchers.IO) {
    runCatching {
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@runCatching null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // Decode at a power-of-two reduction first so a large photo never sits in memory at full size.
        var sampleSize = 1
        while (max(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= MAX_SHARED_PHOTO_SIDE) sampleSize *= 2
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sampleSize })
            ?: return@runCatching null
        val scale = MAX_SHARED_PHOTO_SIDE.toFloat() / max(decoded.width, decoded.height)
        val bitmap = if (scale >= 1f) decoded else Bitmap.createScaledBitmap(
            decoded,
            (decoded.width * scale).roundToInt().coerceAtLeast(1),
            (decoded.height * scale).roundToInt().coerceAtLeast(1),
            true,
        )
        ByteArrayOutputStream().use { out ->
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, SHARED_PHOTO_JPEG_QUALITY, out)) return@runCatching null
            out.toByteArray()
        }
    }.getOrNull()
}
