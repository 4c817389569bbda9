/*
 * Shows a screen that turns push notifications on or off and also hosts a push-to-talk button. The
 * push status and toggle go through PushViewModel's uiState. The talk button draws on three other
 * sources: the PTT mode and transmit flag from SettingsRepository, and the talking session and
 * user list from the MumbleRepositoryFactory instance. Button presses are sent to a
 * VoiceViewModel, not to PushViewModel.
 */
package com.obberio.cq.ui.push

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.obberio.cq.data.MumbleRepositoryFactory
import com.obberio.cq.data.SettingsRepository
import com.obberio.cq.ui.connect.PttButton
import com.obberio.cq.ui.voice.VoiceViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PushScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: PushViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so these
    // values can lag while the screen is in the background and refresh when it returns.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val pttModeValue by SettingsRepository.pttMode.collectAsStateWithLifecycle()
    val isTransmitting by SettingsRepository.isTransmitting.collectAsStateWithLifecycle()
    val talkingSessionId by MumbleRepositoryFactory.instance.talkingSessionId.collectAsStateWithLifecycle()
    val users by MumbleRepositoryFactory.instance.users.collectAsStateWithLifecycle()
    // Resolves the talker's name by matching the session id against the user list. It yields null
    // when nobody is talking or no user has that id, for example talkingSessionId 7 with no user
    // whose sessionId is 7.
    val talkingUserName = talkingSessionId?.let { sid -> users.find { it.sessionId == sid }?.name }
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so other screens
    // under that owner share this VoiceViewModel and its state.
    val voiceViewModel: VoiceViewModel = viewModel()

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text("Push Notifications") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Default.ArrowBack, "Back")
                    }
                },
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "Push notifications for server alerts and updates",
                fontSize = 16.sp,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
            )
            Text(
                text = "Status: ${if (uiState.isEnabled) "Enabled" else "Disabled"}",
                fontSize = 14.sp,
            )
            // Requests the opposite of the isEnabled value read at click time; the label only
            // changes once uiState emits the new value.
            Button(
                onClick = { viewModel.togglePushNotifications(!uiState.isEnabled) },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(if (uiState.isEnabled) "Disable Push" else "Enable Push")
            }
            // The transmit state shown comes from SettingsRepository while presses go to
            // VoiceViewModel, so the button's look follows the settings flow rather than the press
            // itself.
            PttButton(
                mode = pttModeValue,
                isTransmitting = isTransmitting,
                talkingUserName = talkingUserName,
                onPress = { voiceViewModel.setTransmitting(it) },
                onToggle = { voiceViewModel.toggleTransmitting() },
                modifier = Modifier.size(153.dp),
            )
        }
    }
}
