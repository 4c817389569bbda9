package com.obberio.cq.data

/** An incoming shared photo URL and who sent it. */
data class PhotoSharedEvent(
    val senderName: String,
    val url: String,
)
