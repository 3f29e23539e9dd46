/*
 * Adds a new account or updates an existing account's credentials on the IO dispatcher, then
 * reports the outcome through onDone. A null accountId selects the add path.
 */
package com.fendaren.smsdesktop.ui

import com.fendaren.smsdesktop.data.YemotErrors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AppViewModel.saveAccountAndReport(
    accountId: Long?,
    name: String,
    apiKey: String?,
    username: String?,
    password: String?,
    onDone: (String?) -> Unit,
) = try {
    withContext(Dispatchers.IO) {
        if (accountId == null) engine.addAccount(name, apiKey, username, password)
        else engine.updateCredentials(accountId, name, apiKey, username, password)
    }
    onDone(null)
    refresh(false)
} catch (e: Exception) {
    // A failure is not rethrown; onDone receives the message that YemotErrors derives from the
    // exception.
    onDone(YemotErrors.fromThrowable(e))
}
