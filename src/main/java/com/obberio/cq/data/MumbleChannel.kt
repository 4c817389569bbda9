/*
 * Serializable channel record mapped to capitalised keys; a missing ParentID decodes as null and a
 * missing Description as empty.
 */
package com.obberio.cq.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MumbleChannel(
    @SerialName("ID") val id: Long,
    @SerialName("Name") val name: String,
    @SerialName("ParentID") val parentId: Long? = null,
    @SerialName("Description") val description: String = ""
)
