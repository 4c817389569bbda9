package com.obberio.cq.update

import kotlinx.serialization.Serializable

/** A listing's voice endpoint; either part may be left out (RegistryFetcher falls back). */
@Serializable
data class RegistryVoice(
    val host: String? = null,
    val port: Int? = null,
)
