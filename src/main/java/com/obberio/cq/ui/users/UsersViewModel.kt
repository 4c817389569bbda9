package com.obberio.cq.ui.users

import androidx.lifecycle.ViewModel
import com.obberio.cq.data.MumbleRepository
import com.obberio.cq.data.MumbleRepositoryFactory
import com.obberio.cq.data.MumbleUser
import kotlinx.coroutines.flow.StateFlow

/**
 * Backs the Users screen. The user list and the active private-call target are
 * read from, and written back to, the shared MumbleRepository.
 */
class UsersViewModel(
    private val repository: MumbleRepository = MumbleRepositoryFactory.instance
) : ViewModel() {

    /**
     * Both flows are the repository's own, so every screen sharing the repository sees the same
     * list and target.
     */
    val users: StateFlow<List<MumbleUser>> = repository.users
    val privateTargetSessionId: StateFlow<Long?> = repository.privateTargetSessionId

    // This device's own session id on the active server.
    val mySessionId: StateFlow<Long?> = repository.mySessionId

    /**
     * Writes to the shared repository, so the choice outlives this screen.
     */
    fun selectUser(sessionId: Long) = repository.setPrivateTarget(sessionId)
    fun returnToMainChannel() = repository.clearPrivateTarget()
}
