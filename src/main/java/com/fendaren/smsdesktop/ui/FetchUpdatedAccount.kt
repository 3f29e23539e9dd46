package com.fendaren.smsdesktop.ui

import com.fendaren.smsdesktop.data.YemotAccount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Re-reads the account's approved-number list and returns the refreshed account.
 */
internal suspend fun AppViewModel.fetchUpdatedAccount(account: YemotAccount): YemotAccount? =
    withContext(Dispatchers.IO) { engine.refreshSenders(account.id) }
