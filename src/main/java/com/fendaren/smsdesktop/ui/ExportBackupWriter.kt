/*
 * Overwrites the file with Backup.export output for the store's current accounts and messages, as
 * UTF-8.
 */
package com.fendaren.smsdesktop.ui

import com.fendaren.smsdesktop.data.Backup
import java.io.File

internal class ExportBackupWriter(
    private val file: File,
    private val viewModel: AppViewModel,
) {
    suspend fun write() {
        val data = viewModel.store.current
        file.writeText(Backup.export(data.accounts, data.messages), Charsets.UTF_8)
    }
}
