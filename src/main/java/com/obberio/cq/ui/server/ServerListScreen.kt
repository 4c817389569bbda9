/*
 * Shows the saved servers from the view model's UI state and reports the one tapped. The state is
 * Loading, Error or Success. The first two render only a note, and Success renders one row per
 * server plus a note when the list is empty. Each row shows the name above the username, host and
 * port, and a tap passes the whole SavedServer to onServerSelected.
 */
package com.obberio.cq.ui.server

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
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
import androidx.lifecycle.viewmodel.compose.viewModel
import com.obberio.cq.data.SavedServer

/** The saved servers; tapping one hands it, credentials included, to [onServerSelected]. */
@Composable
fun ServerListScreen(
    onServerSelected: (SavedServer) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: ServerListViewModel = viewModel()
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text("Saved servers", modifier = Modifier.semantics { heading() }) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Text("‹") }
                }
            )
        }
    ) { innerPadding ->
        val note = when (val s = state) {
            // The when has no else branch, so it compiles only while these three cases cover every
            // ServerListUiState.
            ServerListUiState.Loading -> "Loading servers..."
            is ServerListUiState.Error -> s.message
            is ServerListUiState.Success -> if (s.servers.isEmpty()) "No saved servers." else null
        }
        LazyColumn(modifier = Modifier.fillMaxWidth().padding(innerPadding)) {
            if (note != null) {
                item {
                    // Error text uses the error colour; the loading and empty notes use the muted
                    // colour.
                    Text(
                        note,
                        modifier = Modifier.padding(16.dp),
                        color = if (state is ServerListUiState.Error) MaterialTheme.colorScheme.error
                            else MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            // Any state other than Success gives an empty list here, so only the note shows.
            items((state as? ServerListUiState.Success)?.servers.orEmpty()) { server ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onServerSelected(server) }
                        .padding(horizontal = 16.dp, vertical = 12.dp)
                ) {
                    Text(server.name, style = MaterialTheme.typography.bodyLarge)
                    // The row shows the username but no password.
                    Text(
                        "${server.username} @ ${server.host}:${server.port}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 14.sp
                    )
                }
                HorizontalDivider()
            }
        }
    }
}
