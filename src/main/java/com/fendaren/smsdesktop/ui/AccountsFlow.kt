/*
 * Maps each upstream app data value to its account list, one emission per value, with no duplicate
 * suppression.
 */
package com.fendaren.smsdesktop.ui

import com.fendaren.smsdesktop.data.AppData
import com.fendaren.smsdesktop.data.YemotAccount
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits the account list of each [AppData]. */
class AccountsFlow(private val source: Flow<AppData>) : Flow<List<YemotAccount>> {
    /**
     * Each collect restarts the source.
     */
    override suspend fun collect(collector: FlowCollector<List<YemotAccount>>): Unit = source.collect { collector.emit(it.accounts) }
}
