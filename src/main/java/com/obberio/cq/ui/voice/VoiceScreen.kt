/*
 * Builds the push-to-talk settings screen. It reads talk mode, transmit state, assigned hardware
 * keys and the Bluetooth clicker setup from shared repository flows and the pairing state from
 * BleClickerManager, then draws them as settings groups. Every change the user makes goes through
 * VoiceViewModel calls rather than being written here, so each control shows its new value only
 * after the matching flow emits it. Two local flags open the physical-button dialog and the
 * Bluetooth clicker dialog. The on-screen PTT button at the bottom gets the current mode, transmit
 * state and the name of whoever is talking.
 */
package com.obberio.cq.ui.voice

import android.bluetooth.BluetoothDevice
import android.view.KeyEvent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.obberio.cq.data.MumbleRepositoryFactory
import com.obberio.cq.data.SettingsRepository
import com.obberio.cq.input.BleClickerManager
import com.obberio.cq.input.BleClickerPairingState
import com.obberio.cq.ui.connect.PttButton
import com.obberio.cq.ui.connect.pttGreen
import com.obberio.cq.ui.settings.SettingsActionRow
import com.obberio.cq.ui.settings.SettingsGroup
import com.obberio.cq.ui.settings.SettingsIconBadge

@Composable
fun VoiceScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: VoiceViewModel = viewModel(),
) {
    // Each flow is collected with collectAsStateWithLifecycle, so collection pauses while the
    // screen is below the STARTED state and a new value recomposes only the readers of that
    // property.
    val pttMode by SettingsRepository.pttMode.collectAsStateWithLifecycle()
    val isTransmitting by SettingsRepository.isTransmitting.collectAsStateWithLifecycle()
    val physicalPttKeys by SettingsRepository.physicalPttKeys.collectAsStateWithLifecycle()
    val showOnScreenBtn by SettingsRepository.showOnScreenPttButton.collectAsStateWithLifecycle()
    val radioPttBroadcasts by SettingsRepository.radioPttBroadcasts.collectAsStateWithLifecycle()
    val isLearningPttKey by SettingsRepository.isLearningPttKey.collectAsStateWithLifecycle()

    val talkingSessionId by MumbleRepositoryFactory.instance.talkingSessionId.collectAsStateWithLifecycle()
    val users by MumbleRepositoryFactory.instance.users.collectAsStateWithLifecycle()
    // Is null when nobody is talking or when the talking session id has no match in the users
    // list. For example, if session id 7 is talking but no user has sessionId 7, no name is shown.
    val talkingUserName = talkingSessionId?.let { sid -> users.find { it.sessionId == sid }?.name }

    // These dialog flags use plain remember, so they reset to closed if the composition is
    // rebuilt, for example after a configuration change.
    var showPhysicalButtonsDialog by remember { mutableStateOf(false) }
    var showBleClickerDialog by remember { mutableStateOf(false) }
    val bleClickerConfig by SettingsRepository.bleClickerConfig.collectAsStateWithLifecycle()
    val bleClickerPairingState by BleClickerManager.pairingState.collectAsStateWithLifecycle()
    // Kept for the view model calls that list bonded devices and start clicker pairing, which both
    // take a Context.
    val context = LocalContext.current

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text("Push to Talk", fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier.fillMaxWidth().padding(innerPadding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            SettingsGroup("Talk mode") {
                // Only the exact string "push" counts as press-and-hold. Any other value is shown
                // as "Toggle", and tapping it sets "push", while "push" flips to "toggle".
                SettingsActionRow(
                    Icons.Default.TouchApp,
                    "Talk mode",
                    if (pttMode == "push") "Press and hold" else "Toggle",
                    onClick = { viewModel.setPttMode(if (pttMode == "push") "toggle" else "push") },
                )
                HorizontalDivider()
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
                ) {
                    SettingsIconBadge(Icons.Default.Visibility)
                    Text("Show on-screen PTT button", style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
                    // The checked value comes from the repository flow, not local state, so the
                    // switch moves only after the view model's change reaches
                    // showOnScreenPttButton. The stateDescription gives screen readers a phrase
                    // for the current state.
                    Switch(
                        checked = showOnScreenBtn,
                        onCheckedChange = { viewModel.setShowOnScreenPttButton(it) },
                        modifier = Modifier.semantics { stateDescription = if (showOnScreenBtn) "On-screen PTT button shown" else "On-screen PTT button hidden" },
                        colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = pttGreen, checkedBorderColor = pttGreen),
                    )
                }
            }

            SettingsGroup("Hardware") {
                // The subtitle counts the assigned keys. An empty set reads "None assigned" and
                // two keys read "2 assigned".
                SettingsActionRow(
                    Icons.Default.RadioButtonChecked,
                    "Physical PTT Buttons",
                    if (physicalPttKeys.isEmpty()) "None assigned" else "${physicalPttKeys.size} assigned",
                    onClick = { showPhysicalButtonsDialog = true },
                )
                HorizontalDivider()
                // BleClickerManager.cancelPairing runs before the dialog opens, and the dialog's
                // content is then chosen from whatever pairing state the manager reports.
                SettingsActionRow(
                    Icons.Default.Bluetooth,
                    "Bluetooth Clicker",
                    bleClickerConfig?.name ?: "None paired",
                    onClick = {
                        BleClickerManager.cancelPairing()
                        showBleClickerDialog = true
                    },
                )
                HorizontalDivider()
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
                ) {
                    SettingsIconBadge(Icons.Default.RadioButtonChecked)
                    Text("Radio PTT key (PTT radios only)", style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
                    // Like the other switch, its checked state follows radioPttBroadcasts from the
                    // repository and only changes once the view model's update comes back through
                    // that flow.
                    Switch(
                        checked = radioPttBroadcasts,
                        onCheckedChange = { viewModel.setRadioPttBroadcasts(it) },
                        modifier = Modifier.semantics { stateDescription = if (radioPttBroadcasts) "Radio PTT key on" else "Radio PTT key off" },
                        colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = pttGreen, checkedBorderColor = pttGreen),
                    )
                }
            }

            // AlertDialog draws in its own window, so placing it inside this scrolling Column does
            // not affect the column's layout.
            if (showPhysicalButtonsDialog) {
                AlertDialog(
                    onDismissRequest = { showPhysicalButtonsDialog = false },
                    title = { Text("Physical PTT Buttons") },
                    text = {
                        Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            if (physicalPttKeys.isEmpty()) {
                                Text(
                                    "No physical buttons assigned yet.",
                                    fontSize = 13.sp,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            } else {
                                // Keys are listed in ascending key-code order, whatever order the
                                // collection holds them in. Each row's remove button passes that
                                // key code to the view model.
                                physicalPttKeys.sorted().forEach { keyCode ->
                                    val label = physicalKeyLabel(keyCode)
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        Text(label, fontSize = 15.sp)
                                        IconButton(onClick = { viewModel.removePhysicalPttKey(keyCode) }) {
                                            Icon(Icons.Default.Close, contentDescription = "Remove $label as a PTT button")
                                        }
                                    }
                                }
                            }
                            // While the repository reports that a key is being learned, the add
                            // button is replaced by a prompt and a Cancel button. The flag, not
                            // this dialog, decides which one is shown.
                            if (isLearningPttKey) {
                                Text(
                                    "Press and hold the button you want to use, then release it...",
                                    fontSize = 14.sp,
                                    color = MaterialTheme.colorScheme.primary,
                                )
                                Button(onClick = { viewModel.cancelLearningPttKey() }, modifier = Modifier.fillMaxWidth()) {
                                    Text("Cancel")
                                }
                            } else {
                                Button(onClick = { viewModel.startLearningPttKey() }, modifier = Modifier.fillMaxWidth()) {
                                    Text("Add a button")
                                }
                            }
                        }
                    },
                    confirmButton = {
                        Button(onClick = { showPhysicalButtonsDialog = false }) { Text("Close") }
                    },
                )
            }

            // Closing the dialog, whether by the Close button or by a tap outside, runs onDismiss,
            // which cancels any pairing in progress before hiding the dialog.
            if (showBleClickerDialog) {
                BleClickerDialog(
                    currentConfigName = bleClickerConfig?.name,
                    pairingState = bleClickerPairingState,
                    candidates = { viewModel.bondedClickerCandidates(context) },
                    onPair = { device -> viewModel.startBleClickerPairing(context, device) },
                    onForget = { viewModel.forgetBleClicker() },
                    onDismiss = {
                        viewModel.cancelBleClickerPairing()
                        showBleClickerDialog = false
                    },
                )
            }

            // Both press and toggle callbacks are passed, and PttButton chooses which to use from
            // the mode string. Its transmitting state comes from the repository flow, not from
            // this screen.
            PttButton(
                mode = pttMode,
                isTransmitting = isTransmitting,
                talkingUserName = talkingUserName,
                onPress = { viewModel.setTransmitting(it) },
                onToggle = { viewModel.toggleTransmitting() },
                modifier = Modifier.size(153.dp),
            )
        }
    }
}

/**
 * [KeyEvent.keyCodeToString] returns names like "KEYCODE_VOLUME_UP". This trims
 * the "KEYCODE_" prefix, lower-cases the words and capitalises only the first
 * letter, so the assigned-button list reads "Volume up".
 */
private fun physicalKeyLabel(keyCode: Int): String =
    KeyEvent.keyCodeToString(keyCode)
        .removePrefix("KEYCODE_")
        .split('_')
        .joinToString(" ") { word -> word.lowercase() }
        .replaceFirstChar { it.titlecase() }

/**
 * Holds no state of its own: the parent supplies the saved clicker name, the pairing state and the
 * callbacks, and the body shows one message per pairing state. The device list is fetched through
 * a lambda, so it is only read while the state is Idle.
 */
@Composable
private fun BleClickerDialog(
    currentConfigName: String?,
    pairingState: BleClickerPairingState,
    candidates: () -> List<BluetoothDevice>,
    onPair: (BluetoothDevice) -> Unit,
    onForget: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Bluetooth Clicker") },
        text = {
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                when (pairingState) {
                    is BleClickerPairingState.Idle -> {
                        // A saved clicker name is mentioned only in the Idle state. The other
                        // states show their own progress or result text instead.
                        if (currentConfigName != null) {
                            Text("Currently paired with $currentConfigName.", fontSize = 14.sp)
                        }
                        Text(
                            "Select a paired Bluetooth device that isn't working as a PTT button the normal way -- CQ will try connecting to it directly.",
                            fontSize = 13.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // candidates runs during composition, so the bonded-device list is read
                        // again on every recomposition of the Idle branch and is not cached.
                        val devices = candidates()
                        if (devices.isEmpty()) {
                            Text(
                                "No paired Bluetooth devices found. Pair the clicker in Android's Bluetooth settings first.",
                                fontSize = 13.sp,
                            )
                        } else {
                            // The list is capped at 280dp and scrolls on its own, so a long device
                            // list does not push the Close button out of the dialog.
                            Column(
                                horizontalAlignment = Alignment.Start,
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                                modifier = Modifier
                                    .heightIn(max = 280.dp)
                                    .verticalScroll(rememberScrollState()),
                            ) {
                                devices.forEach { device ->
                                    Button(
                                        onClick = { onPair(device) },
                                        modifier = Modifier.fillMaxWidth(),
                                    ) {
                                        // BluetoothDevice.name can be null, for example when the
                                        // device has no cached name, so the hardware address is
                                        // used as the label instead.
                                        Text(device.name ?: device.address)
                                    }
                                }
                            }
                        }
                    }
                    is BleClickerPairingState.Connecting -> {
                        // Shown while the manager connects to the chosen device. The dialog offers
                        // no device buttons in this state, so a second pairing cannot be started
                        // from here.
                        Text("Connecting to ${pairingState.deviceName}...", fontSize = 14.sp)
                    }
                    is BleClickerPairingState.WaitingForPress -> {
                        // At this point the device is connected, and the message tells the user to
                        // press its button to confirm the pairing.
                        Text(
                            "Connected to ${pairingState.deviceName}. Press its button now to confirm.",
                            fontSize = 14.sp,
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                    is BleClickerPairingState.Success -> {
                        Text("Paired with ${pairingState.deviceName}.", fontSize = 14.sp)
                    }
                    is BleClickerPairingState.Failed -> {
                        // The failure reason from the pairing state is shown as given, in the
                        // theme's error colour.
                        Text(pairingState.reason, fontSize = 14.sp, color = MaterialTheme.colorScheme.error)
                    }
                }
                // Forget is offered only when a clicker is saved and the state is Idle, so it
                // stays hidden while connecting, while waiting for a press, and while a success or
                // failure message is shown.
                if (currentConfigName != null && pairingState is BleClickerPairingState.Idle) {
                    Button(
                        onClick = onForget,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Forget $currentConfigName")
                    }
                }
            }
        },
        confirmButton = {
            Button(onClick = onDismiss) {
                Text("Close")
            }
        },
    )
}
