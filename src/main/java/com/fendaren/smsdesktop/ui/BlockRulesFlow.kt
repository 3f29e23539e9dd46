package com.fendaren.smsdesktop.ui

import com.fendaren.smsdesktop.data.AppData
import com.fendaren.smsdesktop.data.BlockRule
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits block rules derived from [AppData], sorted by priority, creation time and id. */
class BlockRulesFlow(private val source: Flow<AppData>) : Flow<List<BlockRule>> {
    override suspend fun collect(collector: FlowCollector<List<BlockRule>>) {
        // Ascending on each key; createdAt only breaks priority ties, and id only breaks ties on
        // both.
        source.collect { data -> collector.emit(data.rules.sortedWith(compareBy({ it.priority }, { it.createdAt }, { it.id }))) }
    }
}
