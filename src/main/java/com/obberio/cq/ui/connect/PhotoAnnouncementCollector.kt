/*
 * Stores each shared-photo event as the current announcement, so the state holds only the most
 * recent one.
 */
package com.obberio.cq.ui.connect

import androidx.compose.runtime.MutableState
import com.obberio.cq.data.PhotoSharedEvent
import kotlinx.coroutines.flow.FlowCollector

internal class PhotoAnnouncementCollector(
    private val photoAnnouncement: MutableState<PhotoSharedEvent?>,
) : FlowCollector<PhotoSharedEvent> {
    override suspend fun emit(value: PhotoSharedEvent) {
        photoAnnouncement.value = value
    }
}
