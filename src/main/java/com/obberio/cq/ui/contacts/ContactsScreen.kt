/*
 * Lists who is on the connected server, read from the shared repository instance. Connection
 * state, users and server name come from three flows collected with lifecycle awareness, so the
 * list recomposes as they change. In any state other than Connected, the list shows only a hint
 * pointing to the Connections tab. Otherwise it shows the server name, when known, followed by one
 * row per user.
 */
package com.obberio.cq.ui.contacts

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obberio.cq.data.MumbleConnectionState
import com.obberio.cq.data.MumbleRepositoryFactory
import com.obberio.cq.ui.nav.CqBottomBar
import com.obberio.cq.ui.nav.CqTab

/** The Contacts tab: the people on the connected server, with their mute and deafen state. */
@Composable
fun ContactsScreen(
    onSelectTab: (CqTab) -> Unit,
    onBackToRoot: () -> Unit,
    modifier: Modifier = Modifier
) {
    val repository = MumbleRepositoryFactory.instance
    val connectionState by repository.connectionState.collectAsStateWithLifecycle()
    val users by repository.users.collectAsStateWithLifecycle()
    val serverName by repository.activeServerName.collectAsStateWithLifecycle()

    // While this screen is composed, system back goes to onBackToRoot instead of the default back
    // handling.
    BackHandler(onBack = onBackToRoot)

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(title = { Text("Contacts", modifier = Modifier.semantics { heading() }) })
        },
        bottomBar = { CqBottomBar(current = CqTab.Contacts, onSelect = onSelectTab) }
    ) { innerPadding ->
        LazyColumn(modifier = Modifier.fillMaxWidth().padding(innerPadding)) {
            if (connectionState != MumbleConnectionState.Connected) {
                item {
                    Text(
                        "No server connected. Join a server on the Connections tab to see who is on it.",
                        modifier = Modifier.padding(16.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // Stops adding items, so no user rows show while not Connected, even if the users
                // flow still holds some.
                return@LazyColumn
            }
            serverName?.let { name ->
                item {
                    Text(
                        name,
                        modifier = Modifier.padding(16.dp),
                        style = MaterialTheme.typography.titleSmall
                    )
                }
            }
            // Keyed by sessionId so rows keep their identity when users join, leave or reorder;
            // lazy list keys must be unique.
            items(users, key = { it.sessionId }) { user ->
                val status = listOfNotNull(
                    "muted".takeIf { user.mute || user.selfMute },
                    "deafened".takeIf { user.deaf || user.selfDeaf }
                ).joinToString(", ")
                Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
                    Text(user.name, style = MaterialTheme.typography.bodyLarge)
                    if (status.isNotEmpty()) {
                        Text(status, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
                    }
                }
                HorizontalDivider()
            }
        }
    }
}
