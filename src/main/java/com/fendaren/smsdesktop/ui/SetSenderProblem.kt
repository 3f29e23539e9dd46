/*
 * Sets the account's sender on the IO dispatcher and returns the engine's nullable string result
 * unchanged.
 */
package com.fendaren.smsdesktop.ui

import com.fendaren.smsdesktop.data.YemotAccount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AppViewModel.setSenderProblem(account: YemotAccount, sender: String): String? =
    withContext(Dispatchers.IO) { engine.setSender(account.id, sender) }
