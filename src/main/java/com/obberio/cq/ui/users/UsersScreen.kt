package com.obberio.cq.ui.users

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.obberio.cq.data.MumbleUser
import com.obberio.cq.theme.cqOrange
import com.obberio.cq.ui.connect.longPressPointerHandler

/**
 * Everyone on this device's channel. Long-pressing another user and confirming starts a private
 * conversation with them; while one is active its partner is marked and the channel can be
 * rejoined.
 */
@Composable
fun UsersScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: UsersViewModel = viewModel(),
) {
    val users by viewModel.users.collectAsStateWithLifecycle()
    val mySessionId by viewModel.mySessionId.collectAsStateWithLifecycle()
    val privateTarget by viewModel.privateTargetSessionId.collectAsStateWithLifecycle()
    var pendingUser by remember { mutableStateOf<MumbleUser?>(null) }
    // Until the own entry is known every user is listed.
    val myChannelId = users.firstOrNull { it.sessionId == mySessionId }?.channelId
    val channelUsers = if (myChannelId == null) users else users.filter { it.channelId == myChannelId }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text("Users") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(innerPadding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (privateTarget != null) {
                Button(onClick = viewModel::returnToMainChannel, modifier = Modifier.fillMaxWidth()) {
                    Text("Return to Main Channel")
                }
            }
            Text(
                "Long-press a name to talk to that person privately.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            LazyColumn(modifier = Modifier.fillMaxWidth()) {
                items(channelUsers, key = { it.sessionId }) { user ->
                    val isMe = user.sessionId == mySessionId
                    val isTarget = user.sessionId == privateTarget
                    // The own entry gets no gesture: a private conversation with oneself is meaningless.
                    val rowModifier = if (isMe) Modifier else Modifier.pointerInput(user.sessionId, longPressPointerHandler { pendingUser = user })
                    Text(
                        when {
                            isMe -> "${user.name} (you)"
                            isTarget -> "${user.name} (private)"
                            else -> user.name
                        },
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = if (isTarget) FontWeight.SemiBold else FontWeight.Normal,
                        color = if (isTarget) cqOrange else MaterialTheme.colorScheme.onSurface,
                        modifier = rowModifier.fillMaxWidth().padding(vertical = 14.dp),
                    )
                    HorizontalDivider()
                }
            }
        }
    }

    pendingUser?.let { user ->
        AlertDialog(
            onDismissRequest = { pendingUser = null },
            title = { Text("Private conversation") },
            text = { Text("Talk privately with ${user.name}? The rest of the channel won't hear you.") },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.selectUser(user.sessionId)
                    pendingUser = null
                }) { Text("Talk privately") }
            },
            dismissButton = {
                TextButton(onClick = { pendingUser = null }) { Text("Cancel") }
            },
        )
    }
}
