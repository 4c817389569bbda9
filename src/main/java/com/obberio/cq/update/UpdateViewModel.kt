package com.obberio.cq.update

import android.content.Context
import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Drives the update flow: check → (permission) → download → install.
 */
class UpdateViewModel : ViewModel() {

    private val _state = MutableStateFlow<UpdateUiState>(UpdateUiState.Idle)
    val state: StateFlow<UpdateUiState> = _state.asStateFlow()

    /**
     * Checks the manifest for a newer version. [manual] = the user asked — then
     * "you're up to date" is surfaced. A background check stays silent unless there's
     * something to install.
     */
    fun checkForUpdate(context: Context, manual: Boolean = false) {
        viewModelScope.launch {
            val installed = installedVersionCode(context)
            if (installed == null) {
                if (manual) _state.value = UpdateUiState.Error("Couldn't read the installed version")
                return@launch // never show a bogus "update available"
            }
            val available = UpdateChecker.checkForUpdate(installed)
            when {
                // A found update proceeds even on a silent background check.
                available != null -> startUpdate(available, context)
                manual -> _state.value = UpdateUiState.UpToDate
                else -> _state.value = UpdateUiState.Idle // background check stays quiet
            }
        }
    }

    /** Entry point once an update to [manifest] is known: gate on permission, then download. */
    fun startUpdate(manifest: UpdateManifest, context: Context) {
        if (!UpdateInstaller.canRequestInstalls(context)) {
            _state.value = UpdateUiState.NeedsInstallPermission(manifest)
        } else {
            downloadAndInstall(manifest, context)
        }
    }

    /** Called when the app resumes from the install-permission Settings screen. */
    fun onReturnedFromInstallSettings(manifest: UpdateManifest, context: Context) {
        // Re-checks rather than assuming the grant, so returning without allowing installs lands
        // back on NeedsInstallPermission.
        startUpdate(manifest, context)
    }

    /** Back to the idle state. */
    fun dismiss() {
        _state.value = UpdateUiState.Idle
    }

    private fun downloadAndInstall(manifest: UpdateManifest, context: Context) {
        // Set before the coroutine starts so the UI shows progress at once.
        _state.value = UpdateUiState.Downloading(manifest.versionName)
        viewModelScope.launch {
            try {
                val file = UpdateInstaller.download(manifest, context)
                UpdateInstaller.install(file, context)
                // Reached only if download and install both returned without throwing.
                _state.value = UpdateUiState.Idle // hand off to the installer UI
            } catch (e: Exception) {
                // A null exception message falls back to a generic text.
                _state.value = UpdateUiState.Error(e.message ?: "Download failed")
            }
        }
    }

    private fun installedVersionCode(context: Context): Long? {
        return try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            // longVersionCode exists only from API 28; older releases expose the int versionCode,
            // widened here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
        } catch (e: Exception) {
            // Any lookup failure reads as unknown, which the caller turns into no update offer.
            null
        }
    }
}
