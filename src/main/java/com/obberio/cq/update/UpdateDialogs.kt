/*
 * Turns the update view model's state into at most one dialog at a time, and starts a release
 * check when the composable first appears. The state is collected with lifecycle awareness, and
 * each state maps to its own AlertDialog, with none shown while idle. In the permission branch,
 * the confirm button opens the unknown-sources settings through an activity-result launcher. That
 * launcher's callback hands the pending manifest back to the view model. Dismiss actions in every
 * dialog call viewModel.dismiss.
 */
package com.obberio.cq.update

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Shows the update dialogs for the current [UpdateUiState] (download progress,
 * install-source permission prompt, "up to date" and error) and, on first
 * composition, checks for a new release.
 *
 * @param checkOnLaunch When false, only renders the dialogs without auto-checking.
 */
@Composable
fun UpdateCheck(
    viewModel: UpdateViewModel = viewModel(),
    checkOnLaunch: Boolean = true
) {
    val context = LocalContext.current
    val state by viewModel.state.collectAsStateWithLifecycle()

    // Keyed on checkOnLaunch, so the check runs once when this enters composition and again only
    // if the flag changes, not on every state-driven recomposition.
    LaunchedEffect(checkOnLaunch) {
        if (checkOnLaunch) viewModel.checkForUpdate(context)
    }

    // Resumes the pending install once the user comes back from the "install unknown apps" settings screen.
    val installSettingsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        (state as? UpdateUiState.NeedsInstallPermission)?.manifest?.let {
            // The result code is ignored, and `state` is read when the result arrives, so if the
            // state is no longer NeedsInstallPermission, nothing resumes.
            viewModel.onReturnedFromInstallSettings(it, context)
        }
    }

    // Binding to `s` smart-casts each branch so versionName and message are reachable.
    when (val s = state) {
        UpdateUiState.Idle -> Unit
        is UpdateUiState.Downloading -> {
            // Empty dismiss and confirm handlers keep this dialog up with no buttons; back and
            // outside taps do nothing until the state changes.
            AlertDialog(
                onDismissRequest = {},
                confirmButton = {},
                title = { Text("Update available") },
                text = {
                    Column {
                        Text(
                            "There's an update available for CQ, version ${s.versionName}. " +
                                "Please wait while it downloads and installs."
                        )
                        Spacer(Modifier.height(12.dp))
                        CircularProgressIndicator()
                    }
                }
            )
        }
        is UpdateUiState.NeedsInstallPermission -> {
            // Opening settings does not dismiss; the dialog stays until the view model leaves this
            // state after the user returns.
            AlertDialog(
                onDismissRequest = viewModel::dismiss,
                confirmButton = {
                    TextButton(onClick = {
                        installSettingsLauncher.launch(
                            UpdateInstaller.unknownSourcesSettingsIntent(context)
                        )
                    }) { Text("Open settings") }
                },
                dismissButton = {
                    TextButton(onClick = viewModel::dismiss) { Text("Not now") }
                },
                title = { Text("Permission needed") },
                text = { Text("To install updates, allow CQ to install unknown apps in settings.") }
            )
        }
        UpdateUiState.UpToDate -> {
            // Outside taps and OK both go through dismiss, so both exits behave the same.
            AlertDialog(
                onDismissRequest = viewModel::dismiss,
                confirmButton = {
                    TextButton(onClick = viewModel::dismiss) { Text("OK") }
                },
                title = { Text("Up to date") },
                text = { Text("You're running the latest version of CQ.") }
            )
        }
        is UpdateUiState.Error -> {
            // Shows the message carried by the Error state as given.
            AlertDialog(
                onDismissRequest = viewModel::dismiss,
                confirmButton = {
                    TextButton(onClick = viewModel::dismiss) { Text("OK") }
                },
                title = { Text("Update failed") },
                text = { Text(s.message) }
            )
        }
    }
}
