/*
 * Pairs one message's body, direction, status and timestamp with a conversation's unread count and
 * pinned and archived flags.
 */
package com.fendaren.smsdesktop.data

data class ConversationRow(
    val accountId: Long,
    val peer: String,
    val thread: String,
    val body: String,
    val direction: Direction,
    val status: SendStatus,
    val timestamp: Long,
    val unread: Int,
    val pinned: Boolean,
    val archived: Boolean,
)
