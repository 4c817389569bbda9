package com.obberio.cq.ui.connect

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.People
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.obberio.cq.data.DefaultDataRepository
import com.obberio.cq.data.MumbleConnectionState
import com.obberio.cq.data.PhotoSharedEvent
import com.obberio.cq.data.SettingsRepository
import com.obberio.cq.input.BleClickerManager
import com.obberio.cq.ui.rememberExitCq
import kotlinx.coroutines.launch

/**
 * The call screen: connection state, who is talking, PTT, speaker/mic panels, private
 * conversation, photo sharing and the way out.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConnectScreen(
    onConnectionsBack: () -> Unit,
    onUsers: () -> Unit,
    onSettings: () -> Unit,
    onContacts: () -> Unit,
    onVoiceChannel: () -> Unit,
    onHelpScreen: () -> Unit,
    onAboutScreen: () -> Unit,
    onConnections: () -> Unit,
    modifier: Modifier = Modifier,
    serverName: String,
    host: String,
    port: Int,
    username: String,
    password: String,
    autoConnect: Boolean = false,
    viewModel: ConnectViewModel = viewModel(),
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val showPttButton by SettingsRepository.showOnScreenPttButton.collectAsStateWithLifecycle()
    val pttMode by SettingsRepository.pttMode.collectAsStateWithLifecycle()
    val isTransmitting by SettingsRepository.isTransmitting.collectAsStateWithLifecycle()
    val outputVolume by SettingsRepository.outputVolume.collectAsStateWithLifecycle()
    val micVolume by SettingsRepository.micVolume.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val exitCq = rememberExitCq()

    // The password in use: the one given, or the last answer to the password prompt.
    var currentPassword by rememberSaveable { mutableStateOf(password) }
    var menuOpen by remember { mutableStateOf(false) }
    var speakerPanel by remember { mutableStateOf(false) }
    var micPanel by remember { mutableStateOf(false) }
    val lastChannelEvent = remember { mutableStateOf<LastChannelEvent?>(null) }
    val photoAnnouncement = remember { mutableStateOf<PhotoSharedEvent?>(null) }
    val viewingPhoto = remember { mutableStateOf<Bitmap?>(null) }
    val photoLoadError = remember { mutableStateOf<String?>(null) }
    val connect = { viewModel.connect(host, port, username, currentPassword, serverName) }

    LaunchedEffect(Unit) { if (autoConnect) connect() }
    val state = uiState.connectionState
    LaunchedEffect(state) {
        if (state == MumbleConnectionState.Connected) {
            DefaultDataRepository().saveJoinCredentials(serverName, host, port, username, currentPassword)
        }
    }
    LaunchedEffect(viewModel) { viewModel.rosterEvents.collect(LastChannelMessageCollector(lastChannelEvent)) }
    LaunchedEffect(Unit) { BleClickerManager.connectionEvents.collect(ConnectionEventCollector(lastChannelEvent)) }
    LaunchedEffect(viewModel) { viewModel.photoSharedEvents.collect(PhotoAnnouncementCollector(photoAnnouncement)) }
    val view = LocalView.current
    DisposableEffect(view) {
        view.keepScreenOn = true
        KeepScreenOnDisposable(view)
    }
    BackHandler(onBack = onConnectionsBack)
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { sharePickedPhoto(context, uri, viewModel, photoLoadError) }
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(serverName, modifier = Modifier.semantics { heading() }) },
                navigationIcon = {
                    IconButton(onClick = onConnectionsBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    IconButton(onClick = onUsers) { Icon(Icons.Default.People, contentDescription = "Users") }
                    IconButton(onClick = { menuOpen = true }) { Icon(Icons.Default.MoreVert, contentDescription = "More") }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        listOf(
                            "Settings" to onSettings,
                            "Contacts" to onContacts,
                            "PTT settings" to onVoiceChannel,
                            "Help" to onHelpScreen,
                            "About" to onAboutScreen,
                            "Exit CQ" to exitCq,
                        ).forEach { (label, action) ->
                            DropdownMenuItem(text = { Text(label) }, onClick = {
                                menuOpen = false
                                action()
                            })
                        }
                    }
                },
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier.fillMaxWidth().padding(innerPadding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(connectionStateLabel(state), style = MaterialTheme.typography.titleMedium)
            uiState.channels.firstOrNull { it.id == uiState.myChannelId }?.let {
                Text("Channel: ${it.name}", style = MaterialTheme.typography.bodyLarge)
            }
            uiState.talkingUser?.let { Text("${it.name} is talking", color = pttGreen) }
            lastChannelEvent.value?.let {
                Text(it.text, color = if (it.isPositive) pttGreen else MaterialTheme.colorScheme.error)
            }
            listOfNotNull(uiState.errorMessages.lastOrNull(), photoLoadError.value).forEach {
                Text(it, color = MaterialTheme.colorScheme.error)
            }
            if (state == MumbleConnectionState.Disconnected || state == MumbleConnectionState.Error) {
                Button(onClick = connect) { Text("Connect") }
            }
            uiState.privateTargetSessionId?.let {
                Text("Private conversation with ${uiState.privateTargetUser?.name ?: "user"}")
                OutlinedButton(onClick = { viewModel.endPrivateConversation() }) { Text("Return to Main Channel") }
            }
            photoAnnouncement.value?.let { announcement ->
                Card(modifier = Modifier.fillMaxWidth().clickable {
                    scope.launch {
                        photoLoadError.value = null
                        loadPhotoBanner(announcement, viewingPhoto, photoLoadError)
                        if (viewingPhoto.value != null) photoAnnouncement.value = null
                    }
                }) {
                    Text("${announcement.senderName} shared a photo -- tap to view", modifier = Modifier.padding(16.dp))
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(32.dp), verticalAlignment = Alignment.CenterVertically) {
                // Speaker and mic answer only a long press, so a stray touch never mutes anything.
                Icon(
                    if (uiState.isSpeakerMuted) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp,
                    contentDescription = "Speaker",
                    modifier = Modifier.size(40.dp).pointerInput(Unit, longPressPointerHandler { speakerPanel = true }),
                )
                IconButton(onClick = {
                    photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }) { Icon(Icons.Default.AddPhotoAlternate, contentDescription = "Share a photo") }
                Icon(
                    if (uiState.isMicMuted) Icons.Default.MicOff else Icons.Default.Mic,
                    contentDescription = "Microphone",
                    modifier = Modifier.size(40.dp).pointerInput(Unit, longPressPointerHandler { micPanel = true }),
                )
            }
            if (showPttButton) {
                PttButton(
                    mode = pttMode,
                    isTransmitting = isTransmitting,
                    talkingUserName = uiState.talkingUser?.name,
                    onPress = { viewModel.setTransmitting(it) },
                    onToggle = { viewModel.toggleTransmitting() },
                    modifier = Modifier.size(180.dp),
                )
            }
            Button(onClick = {
                viewModel.disconnect()
                onConnections()
            }) { Text("Disconnect") }
        }
    }

    if (state == MumbleConnectionState.NeedsPassword) {
        var answer by remember { mutableStateOf("") }
        AlertDialog(
            // Dismissing drops the attempt; Connect is then offered again.
            onDismissRequest = { viewModel.disconnect() },
            title = { Text("Server password") },
            text = {
                OutlinedTextField(
                    value = answer,
                    onValueChange = { answer = it },
                    label = { Text("Password") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    currentPassword = answer
                    // The rejected client is dropped first so the repository builds a fresh one.
                    viewModel.disconnect()
                    viewModel.connect(host, port, username, answer, serverName)
                }) { Text("Connect") }
            },
            dismissButton = { TextButton(onClick = { viewModel.disconnect() }) { Text("Cancel") } },
        )
    }
    if (speakerPanel) {
        VolumePanel(
            title = "Speaker",
            volume = outputVolume,
            maxVolume = 1f,
            onVolume = viewModel::updateOutputVolume,
            onVolumeDone = { viewModel.commitOutputVolume(SettingsRepository.outputVolume.value) },
            muteLabel = "Mute speaker",
            muted = uiState.isSpeakerMuted,
            onMuted = viewModel::setSpeakerMuted,
            onDismiss = { speakerPanel = false },
        )
    }
    if (micPanel) {
        VolumePanel(
            title = "Microphone",
            volume = micVolume,
            maxVolume = 2f,
            onVolume = viewModel::updateMicVolume,
            onVolumeDone = { viewModel.commitMicVolume(SettingsRepository.micVolume.value) },
            muteLabel = "Mute microphone",
            muted = uiState.isMicMuted,
            onMuted = viewModel::setMicMuted,
            onDismiss = { micPanel = false },
        ) {
            SwitchRow("Echo Test", uiState.echoTestSelected) { viewModel.toggleEchoTest() }
        }
    }
    viewingPhoto.value?.let { photo ->
        Dialog(
            onDismissRequest = { viewingPhoto.value = null },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Box(Modifier.fillMaxSize().background(Color.Black).clickable { viewingPhoto.value = null }) {
                Image(photo.asImageBitmap(), contentDescription = "Shared photo", contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize())
            }
        }
    }
}

private fun connectionStateLabel(state: MumbleConnectionState): String = when (state) {
    MumbleConnectionState.Disconnected -> "Disconnected"
    MumbleConnectionState.Connecting -> "Connecting..."
    MumbleConnectionState.Authenticating -> "Authenticating..."
    MumbleConnectionState.Connected -> "Connected"
    MumbleConnectionState.NeedsPassword -> "Password required"
    MumbleConnectionState.Reconnecting -> "Reconnecting..."
    MumbleConnectionState.Error -> "Connection error"
}

/** A long-press panel: volume slider (stored on release), mute switch, and any [extra] rows. */
@Composable
private fun VolumePanel(
    title: String,
    volume: Float,
    maxVolume: Float,
    onVolume: (Float) -> Unit,
    onVolumeDone: () -> Unit,
    muteLabel: String,
    muted: Boolean,
    onMuted: (Boolean) -> Unit,
    onDismiss: () -> Unit,
    extra: @Composable () -> Unit = {},
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Volume")
                Slider(
                    value = volume,
                    onValueChange = onVolume,
                    onValueChangeFinished = onVolumeDone,
                    valueRange = 0f..maxVolume,
                    modifier = Modifier.semantics { this.contentDescription = "$title volume" },
                )
                SwitchRow(muteLabel, muted, onMuted)
                extra()
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
    )
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(
            checked = checked,
            onCheckedChange = onChange,
            modifier = Modifier.semantics { this.contentDescription = label },
        )
    }
}
