/*
 * Declares a serializable, argument-free navigation key for the accessibility destination.
 */
package com.obberio.cq

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object Accessibility : NavKey
