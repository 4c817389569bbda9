/*
 * Shows two lists of servers, the directory's and the saved ones, and reports a pick through
 * onServerClick. Each list lives in its own nullable state, where null means still loading, and
 * its own effect fills it. The directory list is fetched again whenever the directory address
 * setting emits a new value; the saved list is read once each time the screen enters composition.
 * The lazy column renders each non-empty list as a titled section through serverSection and adds
 * one note while either list is loading or when both are empty.
 */
package com.obberio.cq.ui.connections

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obberio.cq.data.DefaultDataRepository
import com.obberio.cq.data.SettingsRepository
import com.obberio.cq.theme.cqOrange
import com.obberio.cq.ui.nav.CqBottomBar
import com.obberio.cq.ui.nav.CqTab
import com.obberio.cq.update.RegistryFetcher

/**
 * The Connections tab: servers from the directory and the user's saved servers. Both lists are
 * read again each time the tab is shown, and the directory again when its address changes.
 */
@Composable
fun ConnectionsScreen(
    onServerClick: (DirectoryServer) -> Unit,
    onAddServer: () -> Unit,
    selectedTab: (CqTab) -> Unit,
    modifier: Modifier = Modifier
) {
    val directoryAddress by SettingsRepository.directoryAddress.collectAsStateWithLifecycle()
    // null while a list is still loading.
    var directory by remember { mutableStateOf<List<DirectoryServer>?>(null) }
    var saved by remember { mutableStateOf<List<DirectoryServer>?>(null) }
    LaunchedEffect(directoryAddress) {
        // Clearing first brings back the loading note while the new address is fetched. If the
        // address changes mid-fetch, this effect is cancelled and restarted with the new one.
        directory = null
        directory = RegistryFetcher.fetchServers(directoryAddress)
    }
    LaunchedEffect(Unit) {
        // Saved entries keep only name, host and port, so they share the row layout with directory
        // entries.
        saved = DefaultDataRepository().getServers().map { DirectoryServer(it.name, it.host, it.port) }
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text("CQ", modifier = Modifier.semantics { heading() }) },
                actions = { TextButton(onClick = onAddServer) { Text("Add server", color = cqOrange) } }
            )
        },
        bottomBar = { CqBottomBar(current = CqTab.Connections, onSelect = selectedTab) }
    ) { innerPadding ->
        val directoryServers = directory
        // Both lists are copied into plain locals because delegated state properties can't be
        // smart-cast, and the null checks in the note below need that.
        val savedServers = saved
        LazyColumn(modifier = Modifier.fillMaxWidth().padding(innerPadding)) {
            serverSection("Directory", directoryServers.orEmpty(), onServerClick)
            serverSection("Saved servers", savedServers.orEmpty(), onServerClick)
            // If the saved list has loaded but the directory is still fetching, the saved section
            // shows with "Loading servers..." below it. The empty-state hint appears only after
            // both lists have loaded empty.
            val note = when {
                directoryServers == null || savedServers == null -> "Loading servers..."
                directoryServers.isEmpty() && savedServers.isEmpty() -> "No servers found. Add one with \"Add server\"."
                else -> null
            }
            if (note != null) {
                item {
                    Text(
                        note,
                        modifier = Modifier.padding(16.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 14.sp
                    )
                }
            }
        }
    }
}

/**
 * An empty list emits nothing, not even its title, so a source with no servers leaves no bare
 * heading.
 */
private fun LazyListScope.serverSection(
    title: String,
    servers: List<DirectoryServer>,
    onServerClick: (DirectoryServer) -> Unit
) {
    if (servers.isEmpty()) return
    item {
        Text(
            title,
            modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp).semantics { heading() },
            color = cqOrange,
            style = MaterialTheme.typography.titleSmall
        )
    }
    items(servers) { server ->
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onServerClick(server) }
                .padding(horizontal = 16.dp, vertical = 12.dp)
        ) {
            Text(server.name, style = MaterialTheme.typography.bodyLarge)
            Text(
                "${server.host}:${server.port}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp
            )
        }
        // Every row, the last one included, ends with a divider.
        HorizontalDivider()
    }
}
