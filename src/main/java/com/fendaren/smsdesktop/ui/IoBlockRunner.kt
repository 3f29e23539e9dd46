/*
 * Runs a suspending block on Dispatchers.IO; the caller suspends until the block finishes.
 */
package com.fendaren.smsdesktop.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class IoBlockRunner(
    private val block: suspend () -> Unit,
) {
    suspend fun run() {
        withContext(Dispatchers.IO) { block() }
    }
}
