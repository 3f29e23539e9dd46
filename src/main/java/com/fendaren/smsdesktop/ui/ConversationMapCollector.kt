/*
 * Adapter collector that narrows each AppData snapshot with conversation(accountId, peer, thread)
 * and forwards the list downstream, so emission timing follows the upstream flow exactly.
 */
package com.fendaren.smsdesktop.ui

import com.fendaren.smsdesktop.data.AppData
import com.fendaren.smsdesktop.data.SmsMessage
import com.fendaren.smsdesktop.data.conversation
import kotlinx.coroutines.flow.FlowCollector

internal class ConversationMapCollector(
    private val collector: FlowCollector<List<SmsMessage>>,
    private val accountId: Long,
    private val peer: String,
    private val thread: String,
) : FlowCollector<AppData> {
    override suspend fun emit(value: AppData) = collector.emit(value.conversation(accountId, peer, thread))
}
