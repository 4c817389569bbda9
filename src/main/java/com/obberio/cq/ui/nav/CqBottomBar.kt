/*
 * Renders a Material 3 bottom navigation bar with one item per CqTab, highlights the item equal to
 * current, and reports taps through onSelect. The bar keeps no selection of its own, so the caller
 * must pass the tapped tab back as current for the highlight to move. Selected items use cqOrange
 * with a pale orange indicator, and unselected items use a fixed grey.
 */
package com.obberio.cq.ui.nav

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SignalCellularAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.obberio.cq.theme.cqOrange

@Composable
fun CqBottomBar(
    current: CqTab,
    onSelect: (CqTab) -> Unit,
) {
    NavigationBar {
        // Items follow enum declaration order, so reordering the CqTab constants reorders the bar.
        CqTab.entries.forEach { tab ->
            NavigationBarItem(
                selected = tab == current,
                onClick = { onSelect(tab) },
                icon = {
                    when (tab) {
                        // This when covers every CqTab, so adding a tab will not compile until it
                        // gets an icon here.
                        CqTab.Connections -> Icon(Icons.Filled.SignalCellularAlt, contentDescription = null)
                        CqTab.Contacts -> Icon(Icons.Filled.Contacts, contentDescription = null)
                        CqTab.Settings -> Icon(Icons.Filled.Settings, contentDescription = null)
                    }
                },
                label = { Text(tab.label) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = cqOrange,
                    selectedTextColor = cqOrange,
                    indicatorColor = cqOrange.copy(alpha = CQ_TAB_INDICATOR_ALPHA),
                    unselectedIconColor = CQ_TAB_INACTIVE,
                    unselectedTextColor = CQ_TAB_INACTIVE,
                ),
            )
        }
    }
}

/**
 * At 0.16 alpha the indicator pill is only a faint tint of cqOrange.
 */
private const val CQ_TAB_INDICATOR_ALPHA = 0.16f
private val CQ_TAB_INACTIVE = Color(0xFF9AA5B1)
