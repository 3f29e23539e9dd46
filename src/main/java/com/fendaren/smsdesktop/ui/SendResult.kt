/*
 * Sends the message body, trimmed of surrounding whitespace, through the engine and returns the
 * engine's SmsMessage result, which may be null.
 */
package com.fendaren.smsdesktop.ui

import com.fendaren.smsdesktop.data.SmsMessage

internal suspend fun AppViewModel.sendResult(
    accountId: Long,
    peer: String,
    thread: String,
    body: String,
    flash: Boolean,
    scheduledAt: Long?,
): SmsMessage? = engine.send(accountId, peer, thread, body.trim(), flash, scheduledAt)
