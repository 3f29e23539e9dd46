/*
 * Stores per-conversation pinned and archived flags, keyed by account, peer and thread; both
 * default to false.
 */
package com.fendaren.smsdesktop.data

import kotlinx.serialization.Serializable

@Serializable
data class ConversationMeta(
    val accountId: Long,
    val peer: String,
    val thread: String,
    val pinned: Boolean = false,
    val archived: Boolean = false,
)
