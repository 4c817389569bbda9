/*
 * Holds two lists of (Long, String) pairs, labelled joined and left.
 */
package com.obberio.cq.data

data class RosterDiff(
    val joined: List<Pair<Long, String>>,
    val left: List<Pair<Long, String>>
)
