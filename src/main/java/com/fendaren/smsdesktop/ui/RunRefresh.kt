package com.fendaren.smsdesktop.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One sync pass. [userInitiated] turns on the refreshing state and reports the
 * result; otherwise the pass runs silently.
 */
internal suspend fun AppViewModel.runRefresh(userInitiated: Boolean) {
    if (userInitiated) _refreshing.value = true
    val r = withContext(Dispatchers.IO) { engine.syncAll() }
    // Reset after every pass, though only user-initiated passes set it.
    _refreshing.value = false
    if (!userInitiated) return
    say(
        when {
            // An error takes precedence over any count, so a failed pass never reports a message
            // count.
            r.errors.isNotEmpty() -> r.errors.first()
            r.newIncoming == 0 -> "אין הודעות חדשות"
            r.newIncoming == 1 -> "התקבלה הודעה חדשה"
            else -> "התקבלו ${r.newIncoming} הודעות חדשות"
        },
    )
}
