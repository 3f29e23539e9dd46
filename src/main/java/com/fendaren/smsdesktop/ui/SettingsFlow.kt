/*
 * Projects each app data value onto its settings, emitting one settings object per upstream value,
 * repeats included.
 */
package com.fendaren.smsdesktop.ui

import com.fendaren.smsdesktop.data.AppData
import com.fendaren.smsdesktop.data.Settings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits the settings object of each [AppData]. */
class SettingsFlow(private val source: Flow<AppData>) : Flow<Settings> {
    /**
     * Collecting restarts the source each time.
     */
    override suspend fun collect(collector: FlowCollector<Settings>): Unit = source.collect { collector.emit(it.settings) }
}
