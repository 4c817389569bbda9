package com.obberio.cq.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One listing entry in the CQ registry.
 *
 * Only the domain is required; every other field has a default so it
 * can be left out of the serialized form.
 */
@Serializable
data class RegistryListing(
    /** Domain of the listing — the only required field */
    val domain: String,
    /** Schema version */
    val version: Int = 1,
    val voice: RegistryVoice? = null,
    val rest: RegistryRest? = null,
    val description: String? = null,
    val tags: List<String>? = null,
    @SerialName("max_users") val maxUsers: Int? = null,
    /** Whether the listing is public; null when not given */
    val public: Boolean? = null,
    @SerialName("last_seen") val lastSeen: String? = null,
)
