/*
 * Cold flow that does nothing until collected, then collects the upstream AppData flow and
 * re-emits each snapshot through ConversationMapCollector as one conversation's message list.
 */
package com.fendaren.smsdesktop.ui

import com.fendaren.smsdesktop.data.AppData
import com.fendaren.smsdesktop.data.SmsMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each store snapshot to the messages of one conversation */
internal class ConversationFlow(
    private val flow: Flow<AppData>,
    private val accountId: Long,
    private val peer: String,
    private val thread: String,
) : Flow<List<SmsMessage>> {
    /**
     * Suspends for as long as the upstream flow runs.
     */
    override suspend fun collect(collector: FlowCollector<List<SmsMessage>>) {
        flow.collect(ConversationMapCollector(collector, accountId, peer, thread))
    }
}
