@file:JvmName("MumbleRepositoryKt")

package com.obberio.cq.data

/** Session id used for the Test-Echo target. */
const val ECHO_TEST_SESSION_ID = 4294967294L

/**
 * Compare before/after roster maps (session id → display name) to find joins and leaves.
 * Returns empty lists when there is no previous roster to compare against.
 */
fun diffRoster(previous: Map<Long, String>?, current: Map<Long, String>): RosterDiff {
    // The first roster yields no diff, so users already present are not reported as joins.
    if (previous == null) return RosterDiff(emptyList(), emptyList())
    // Matched by session id only. A renamed user with the same id is neither joined nor left.
    val joined = current.filterKeys { it !in previous }.map { it.key to it.value }
    val left = previous.filterKeys { it !in current }.map { it.key to it.value }
    return RosterDiff(joined, left)
}
