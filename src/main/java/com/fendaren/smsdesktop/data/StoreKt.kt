@file:JvmName("StoreKt")

package com.fendaren.smsdesktop.data

/** Compute conversation summary rows from raw messages + meta. */
fun AppData.conversations(): List<ConversationRow> {
    // If several meta entries share a key, associateBy keeps the last one.
    val metaByKey = meta.associateBy { Triple(it.accountId, it.peer, it.thread) }
    // Blocked messages are dropped first, so a conversation with only blocked messages gets no
    // row.
    return messages.asSequence()
        .filter { !it.blocked }
        .groupBy { Triple(it.accountId, it.peer, it.thread) }
        .map { (key, list) ->
            val last = list.maxWith(compareBy<SmsMessage> { it.timestamp }.thenBy { it.id })
            val m = metaByKey[key]
            ConversationRow(
                key.first,
                key.second,
                key.third,
                last.body,
                last.direction,
                last.status,
                last.timestamp,
                list.count { !it.read },
                m?.pinned ?: false,
                m?.archived ?: false,
            )
        }
        .sortedWith(compareByDescending<ConversationRow> { it.pinned }.thenByDescending { it.timestamp })
}

/** All (non-blocked) messages of one conversation, oldest first. */
fun AppData.conversation(accountId: Long, peer: String, thread: String): List<SmsMessage> =
    messages.filter { it.accountId == accountId && it.peer == peer && it.thread == thread && !it.blocked }
        .sortedWith(compareBy<SmsMessage> { it.timestamp }.thenBy { it.id })
