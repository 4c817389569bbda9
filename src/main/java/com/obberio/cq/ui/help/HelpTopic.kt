package com.obberio.cq.ui.help

/** One heading and its paragraph on the Help screen. */
data class HelpTopic(val title: String, val body: String)
