/*
 * Downloads the announced photo's URL and stores the bitmap for viewing, or sets a user-facing
 * error when the download returns null.
 */
package com.obberio.cq.ui.connect

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.obberio.cq.data.PhotoSharedEvent

internal suspend fun loadPhotoBanner(
    currentPhotoAnnouncement: PhotoSharedEvent,
    viewingPhoto: MutableState<Bitmap?>,
    photoLoadError: MutableState<String?>,
) {
    val bitmap = downloadBitmap(currentPhotoAnnouncement.url)
    // Neither state is cleared here, so an earlier bitmap or error stays until something else
    // resets it.
    if (bitmap != null) {
        viewingPhoto.value = bitmap
    } else {
        photoLoadError.value = "Couldn't load the photo -- try again"
    }
}
