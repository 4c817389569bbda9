package com.obberio.cq.data

/**
 * What the connection screen watches to update its UI.
 */
sealed interface MumbleConnectionState {
    /**
     * Plain objects, so a StateFlow holding these skips re-emitting when the same state is set
     * again.
     */
    object Disconnected : MumbleConnectionState
    object Connecting : MumbleConnectionState

    object Authenticating : MumbleConnectionState

    object Connected : MumbleConnectionState

    /** A password is required before the connection can proceed. */
    object NeedsPassword : MumbleConnectionState
    object Reconnecting : MumbleConnectionState
    object Error : MumbleConnectionState
}
