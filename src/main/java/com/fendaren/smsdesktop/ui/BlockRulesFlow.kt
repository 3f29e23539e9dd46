package com.fendaren.smsdesktop.ui

import com.fendaren.smsdesktop.data.AppData
import com.fendaren.smsdesktop.data.BlockRule
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits block rules derived from [AppData], sorted by allow flag, type, value and id. */
class BlockRulesFlow(private val source: Flow<AppData>) : Flow<List<BlockRule>> {
    override suspend fun collect(collector: FlowCollector<List<BlockRule>>) {
        // Ascending on each key: block rules before allow rules, then by type and value; id
        // (creation order) only breaks ties on all three.
        source.collect { data -> collector.emit(data.rules.sortedWith(compareBy(BlockRuleAllowKey, BlockRuleTypeKey, BlockRuleValueKey, { it.id }))) }
    }
}
