/*
 * Turns each app data value into a filtered, sorted list of blocked messages, one list per
 * upstream value.
 */
package com.fendaren.smsdesktop.ui

import com.fendaren.smsdesktop.data.AppData
import com.fendaren.smsdesktop.data.SmsMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits blocked messages derived from [AppData], sorted newest first. */
class BlockedMessagesFlow(private val source: Flow<AppData>) : Flow<List<SmsMessage>> {
    override suspend fun collect(collector: FlowCollector<List<SmsMessage>>) {
        // Filtering first sorts only blocked messages, and empty results are still emitted.
        source.collect { data -> collector.emit(data.messages.filter { it.blocked }.sortedWith(TimestampDescendingComparator())) }
    }
}
