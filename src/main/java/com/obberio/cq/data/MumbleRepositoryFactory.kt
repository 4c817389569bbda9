/*
 * Lazily builds one shared repository on first access, reused until cleanup releases it and the
 * next access builds a new one.
 */
package com.obberio.cq.data

/**
 * Process-wide holder for one shared repository instance.
 */
class MumbleRepositoryFactory {
    companion object {
        @Volatile
        private var cached: MumbleRepository? = null

        val instance: MumbleRepository
            get() = cached ?: synchronized(this) {
                // Rechecked under the lock so concurrent first callers share one instance.
                cached ?: DefaultMumbleRepository().also { cached = it }
            }

        fun cleanup() {
            val old = cached
            if (old != null) {
                if (old is DefaultMumbleRepository) old.cleanup()
                cached = null
            }
        }
    }
}
