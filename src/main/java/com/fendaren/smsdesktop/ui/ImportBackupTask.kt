/*
 * Parses a backup file against current accounts, appends messages not already stored under fresh
 * ids, and returns (added, skipped).
 */
package com.fendaren.smsdesktop.ui

import com.fendaren.smsdesktop.data.Backup
import java.io.File

internal class ImportBackupTask(
    private val file: File,
    private val viewModel: AppViewModel,
) {
    suspend fun run(): Pair<Int, Int> {
        val (items, skipped) = Backup.parse(file.readText(Charsets.UTF_8), viewModel.store.current.accounts)
        var added = 0
        viewModel.store.update { d ->
            val existing = d.messages.mapNotNull { it.dedupeKey }.toHashSet()
            var nextId = d.nextId
            val fresh = items.mapNotNull { m ->
                if (m.dedupeKey?.let(existing::add) == false) return@mapNotNull null
                m.copy(id = nextId++)
            }
            added = fresh.size
            d.copy(messages = d.messages + fresh, nextId = nextId)
        }
        return added to skipped
    }
}
