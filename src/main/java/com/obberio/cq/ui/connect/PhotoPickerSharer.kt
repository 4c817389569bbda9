/*
 * Compresses a picked image into JPEG bytes and hands them to the view model to share, or sets an
 * error message when compression returns null.
 */
package com.obberio.cq.ui.connect

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

internal suspend fun sharePickedPhoto(
    context: Context,
    uri: Uri,
    viewModel: ConnectViewModel,
    photoLoadError: MutableState<String?>,
) {
    val jpegBytes = compressPhotoForSharing(context, uri)
    if (jpegBytes != null) {
        viewModel.sharePhoto(jpegBytes)
    } else {
        photoLoadError.value = "Couldn't read that photo -- try a different one"
    }
}
