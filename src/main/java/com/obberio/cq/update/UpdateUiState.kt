package com.obberio.cq.update

/** Where the update flow stands; UpdateCheck shows one dialog per state except Idle. */
sealed interface UpdateUiState {
    data object Idle : UpdateUiState
    data class Downloading(val versionName: String) : UpdateUiState
    /** An update is waiting on the "install unknown apps" permission. */
    data class NeedsInstallPermission(val manifest: UpdateManifest) : UpdateUiState
    data object UpToDate : UpdateUiState
    data class Error(val message: String) : UpdateUiState
}
