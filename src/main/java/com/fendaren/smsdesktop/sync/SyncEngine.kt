package com.fendaren.smsdesktop.sync

import com.fendaren.smsdesktop.data.AppData
import com.fendaren.smsdesktop.data.YemotAccount

/**
 * First account with a matching id, or null if none.
 */
fun AppData.account(id: Long): YemotAccount? = accounts.firstOrNull { it.id == id }
