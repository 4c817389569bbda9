/*
 * Groups the talking, private-target and own session ids with the echo-test flag.
 */
package com.obberio.cq.ui.connect

internal data class ConnectTalkTargetState(
    val talkingSessionId: Long?,
    val privateTargetSessionId: Long?,
    val mySessionId: Long?,
    val echoTestSelected: Boolean
)
