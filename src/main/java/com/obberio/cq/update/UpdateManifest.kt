package com.obberio.cq.update

import kotlinx.serialization.Serializable

/** The release described at `<directory address>/update`. */
@Serializable
data class UpdateManifest(
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
    /** Hex SHA-256 of the APK at [apkUrl]; compared case-insensitively. */
    val sha256: String,
)
