package com.obberio.cq

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * Serializable so this navigation key can be kept in saved back-stack state.
 */
@Serializable
data object Voice : NavKey
