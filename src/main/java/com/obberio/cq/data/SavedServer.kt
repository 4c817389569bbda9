/*
 * Plain server record; id defaults to the current epoch milliseconds at construction.
 */
package com.obberio.cq.data

data class SavedServer(
    val id: Long = System.currentTimeMillis(),
    val name: String,
    val host: String,
    val port: Int,
    val username: String,
    val password: String = ""
)
