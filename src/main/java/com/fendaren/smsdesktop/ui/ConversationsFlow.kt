/*
 * Converts each app data value into conversation rows via the conversations extension, emitting
 * one list per upstream value.
 */
package com.fendaren.smsdesktop.ui

import com.fendaren.smsdesktop.data.AppData
import com.fendaren.smsdesktop.data.ConversationRow
import com.fendaren.smsdesktop.data.conversations
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits conversation rows derived from [AppData]. */
class ConversationsFlow(private val source: Flow<AppData>) : Flow<List<ConversationRow>> {
    override suspend fun collect(collector: FlowCollector<List<ConversationRow>>) {
        // Runs until the source completes, and each collect restarts the source.
        source.collect { collector.emit(it.conversations()) }
    }
}
