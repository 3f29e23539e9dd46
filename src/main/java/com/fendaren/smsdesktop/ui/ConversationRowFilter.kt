/*
 * Keeps rows whose archive state matches the constructor flag. A null accountId allows all
 * accounts, and a blank query keeps every such row.
 */
package com.fendaren.smsdesktop.ui

import com.fendaren.smsdesktop.data.ConversationRow

/** Filters rows by archive state, optional account and search query */
internal class ConversationRowFilter(private val archived: Boolean) {
    suspend fun filter(rows: List<ConversationRow>, query: String, accountId: Long?): List<ConversationRow> {
        // Digit-only query, so "(555) 123" matches peer "555123". An empty result skips that test,
        // because contains("") would match every peer.
        val digits = query.filter { it.isDigit() }
        return rows.filter { r ->
            r.archived == archived &&
                (accountId == null || r.accountId == accountId) &&
                (query.isBlank() || (digits.isNotEmpty() && r.peer.contains(digits)) ||
                    r.body.contains(query, ignoreCase = true) || r.peer.contains(query, ignoreCase = true))
        }
    }
}
