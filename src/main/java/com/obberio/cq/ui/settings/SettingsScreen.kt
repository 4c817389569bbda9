package com.obberio.cq.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.obberio.cq.ui.nav.CqBottomBar
import com.obberio.cq.ui.nav.CqTab

/** The Settings tab: entry rows to PTT settings, push notifications, help and about. */
@Composable
fun SettingsScreen(
    onVoiceChannel: () -> Unit,
    onNotificationSettings: () -> Unit,
    onHelpScreen: () -> Unit,
    onAboutScreen: () -> Unit,
    onSelectTab: (CqTab) -> Unit,
    onBackToRoot: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: SettingsViewModel = viewModel(),
) {
    val pttMode by viewModel.pttMode.collectAsStateWithLifecycle()
    // Settings may be the only entry on the stack (opened as a tab), so back goes to the root
    // rather than leaving the app.
    BackHandler(onBack = onBackToRoot)

    Scaffold(
        modifier = modifier,
        topBar = { TopAppBar(title = { Text("Settings", fontWeight = FontWeight.SemiBold) }) },
        bottomBar = { CqBottomBar(current = CqTab.Settings, onSelect = onSelectTab) },
    ) { innerPadding ->
        Column(
            modifier = Modifier.fillMaxWidth().padding(innerPadding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            SettingsGroup("Talking") {
                // Same reading of the mode as VoiceScreen: only "push" is press-and-hold.
                SettingsActionRow(
                    Icons.Default.TouchApp,
                    "Push to Talk",
                    if (pttMode == "push") "Press and hold" else "Toggle",
                    onClick = onVoiceChannel,
                )
                HorizontalDivider()
                SettingsActionRow(Icons.Default.Notifications, "Push notifications", "Server alerts and updates", onClick = onNotificationSettings)
            }
            SettingsGroup("CQ") {
                SettingsActionRow(Icons.AutoMirrored.Filled.HelpOutline, "Help", "How CQ works", onClick = onHelpScreen)
                HorizontalDivider()
                SettingsActionRow(Icons.Default.Info, "About", "Version and updates", onClick = onAboutScreen)
            }
        }
    }
}
