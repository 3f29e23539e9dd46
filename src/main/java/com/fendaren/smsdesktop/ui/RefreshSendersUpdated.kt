package com.fendaren.smsdesktop.ui

import com.fendaren.smsdesktop.data.YemotAccount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Re-reads the account's approved-number list and returns the refreshed account.
 */
private suspend fun AppViewModel.refreshSenders(account: YemotAccount): YemotAccount =
    withContext(Dispatchers.IO) { engine.refreshSenders(account.id) }
