/*
 * Bottom-bar tabs: declaration order sets item order, and label sets the text.
 */
package com.obberio.cq.ui.nav

enum class CqTab(val label: String) {
    Connections("Connections"),
    Contacts("Contacts"),
    Settings("Settings"),
}
