/*
 * Builds the app's whole navigation graph with Navigation 3. A back stack of route keys starts
 * with Connections as its root, and NavDisplay shows the top key by mapping each key type to its
 * screen composable. Each screen receives callbacks that push, pop or replace keys rather than the
 * stack itself. Tapping a server first looks up stored credentials on a coroutine, then pushes
 * either an auto-connecting ConnectScreen or a JoinServer prompt. Tab switches and connection
 * resets clear the stack before adding one key, so a single root remains.
 */
package com.obberio.cq

import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.ui.NavDisplay
import com.obberio.cq.data.DefaultDataRepository
import com.obberio.cq.ui.nav.CqTab
import kotlinx.coroutines.launch

@Composable
fun MainNavigation() {
    // The stack starts as [Connections]; every callback below mutates this same list, and
    // NavDisplay reacts to those changes.
    val backStack = rememberNavBackStack(Connections)
    // remember keeps one repository for the life of this composition, so every server lookup
    // shares it instead of building a new one on each recomposition.
    val dataRepository = remember { DefaultDataRepository() }
    // Server lookups launched in this scope are cancelled if MainNavigation leaves the
    // composition.
    val scope = rememberCoroutineScope()
    // Replaces the whole history with the chosen tab, so no earlier screen stays reachable by
    // back; e.g. [Connections, ConnectScreen, Settings] becomes [Contacts] after
    // switchTab(Contacts).
    val switchTab: (CqTab) -> Unit = { tab ->
        backStack.clear()
        backStack.add(
            when (tab) {
                CqTab.Connections -> Connections
                CqTab.Contacts -> Contacts
                CqTab.Settings -> Settings
            }
        )
    }
    // Pops one screen, or resets to Connections when only the root is left.
    val backToRoot: () -> Unit = {
        if (backStack.size > 1) {
            // For example, [Connections, Settings] becomes [Connections].
            backStack.removeLastOrNull()
        } else {
            // For example, a lone [Contacts] tab root becomes [Connections], so back from a tab
            // root lands on Connections.
            backStack.clear()
            backStack.add(Connections)
        }
    }
    // removeLastOrNull returns null instead of throwing, so a call on an empty stack does nothing.
    val navigateBack: () -> Unit = {
        backStack.removeLastOrNull()
    }

    // System back goes through navigateBack, the same plain pop most screens use for their own
    // back action.
    NavDisplay(
        backStack = backStack,
        onBack = navigateBack,
        entryProvider = entryProvider {
            entry<Connections> {
                com.obberio.cq.ui.connections.ConnectionsScreen(
                    onServerClick = { server ->
                        scope.launch {
                            // The match uses host and port only, so a saved entry under another
                            // display name still counts; the call runs inside launch because the
                            // repository is asked from a coroutine.
                            val existing = dataRepository.getServerFor(server.host, server.port)
                            // Saved credentials skip the join prompt and connect at once with the
                            // stored username and password.
                            if (existing != null) {
                                backStack.add(
                                    ConnectScreen(
                                        serverName = server.name,
                                        host = server.host,
                                        port = server.port,
                                        username = existing.username,
                                        password = existing.password,
                                        autoConnect = true
                                    )
                                )
                            } else {
                                // An unknown server goes to the join prompt, which only asks for a
                                // username.
                                backStack.add(JoinServer(server.name, server.host, server.port))
                            }
                        }
                    },
                    onAddServer = { backStack.add(AddServer) },
                    selectedTab = switchTab,
                    modifier = Modifier.safeDrawingPadding()
                )
            }
            // The key carries the server's name, host and port, so the join screen can build a
            // ConnectScreen without another lookup; the password is always empty on this path.
            entry<JoinServer> { screenKey ->
                com.obberio.cq.ui.connections.JoinScreen(
                    serverName = screenKey.serverName,
                    onJoin = { username ->
                        backStack.add(
                            ConnectScreen(
                                serverName = screenKey.serverName,
                                host = screenKey.host,
                                port = screenKey.port,
                                username = username,
                                password = "",
                                autoConnect = true
                            )
                        )
                    },
                    onBack = navigateBack,
                    modifier = Modifier.safeDrawingPadding()
                )
            }
            entry<AddServer> {
                com.obberio.cq.ui.server.AddServerScreen(
                    onBack = navigateBack,
                    modifier = Modifier.safeDrawingPadding()
                )
            }
            // autoConnect is not passed here, so the ConnectScreen key's default value applies,
            // unlike the two other paths, which set it to true.
            entry<ServerList> {
                com.obberio.cq.ui.server.ServerListScreen(
                    onServerSelected = { savedServer ->
                        backStack.add(
                            ConnectScreen(
                                serverName = savedServer.name,
                                host = savedServer.host,
                                port = savedServer.port,
                                username = savedServer.username,
                                password = savedServer.password
                            )
                        )
                    },
                    onBack = navigateBack,
                    modifier = Modifier.safeDrawingPadding()
                )
            }
            // onConnectionsBack pops only this key, but onConnections clears everything and leaves
            // a fresh [Connections] root, dropping any screens pushed above it.
            entry<ConnectScreen> { screenKey ->
                com.obberio.cq.ui.connect.ConnectScreen(
                    onConnectionsBack = { backStack.removeLastOrNull() },
                    onUsers = { backStack.add(Users) },
                    onSettings = { backStack.add(Settings) },
                    onContacts = { backStack.add(Contacts) },
                    onVoiceChannel = { backStack.add(Voice) },
                    onHelpScreen = { backStack.add(Help) },
                    onAboutScreen = { backStack.add(About) },
                    onConnections = {
                        backStack.clear()
                        backStack.add(Connections)
                    },
                    modifier = Modifier.safeDrawingPadding(),
                    serverName = screenKey.serverName,
                    host = screenKey.host,
                    port = screenKey.port,
                    username = screenKey.username,
                    password = screenKey.password,
                    autoConnect = screenKey.autoConnect
                )
            }
            entry<Voice> {
                com.obberio.cq.ui.voice.VoiceScreen(
                    onBack = navigateBack,
                    modifier = Modifier.safeDrawingPadding()
                )
            }
            entry<Push> {
                com.obberio.cq.ui.push.PushScreen(
                    onBack = navigateBack,
                    modifier = Modifier.safeDrawingPadding()
                )
            }
            entry<Help> {
                com.obberio.cq.ui.help.HelpScreen(
                    onBack = navigateBack,
                    modifier = Modifier.safeDrawingPadding()
                )
            }
            entry<About> {
                com.obberio.cq.ui.about.AboutScreen(
                    onBack = navigateBack,
                    modifier = Modifier.safeDrawingPadding()
                )
            }
            // Settings and Contacts act as tab roots: they get switchTab and backToRoot instead of
            // a plain pop, so back from them never leaves an empty stack.
            entry<Settings> {
                com.obberio.cq.ui.settings.SettingsScreen(
                    onVoiceChannel = { backStack.add(Voice) },
                    onNotificationSettings = { backStack.add(Push) },
                    onHelpScreen = { backStack.add(Help) },
                    onAboutScreen = { backStack.add(About) },
                    onSelectTab = switchTab,
                    onBackToRoot = backToRoot,
                    modifier = Modifier.safeDrawingPadding()
                )
            }
            entry<Users> {
                com.obberio.cq.ui.users.UsersScreen(
                    onBack = navigateBack,
                    modifier = Modifier.safeDrawingPadding()
                )
            }
            entry<Contacts> {
                com.obberio.cq.ui.contacts.ContactsScreen(
                    onSelectTab = switchTab,
                    onBackToRoot = backToRoot,
                    modifier = Modifier.safeDrawingPadding()
                )
            }
        }
    )
}
