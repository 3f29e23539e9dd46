/*
 * Runs a suspending block on the IO dispatcher and returns nothing.
 */
package com.fendaren.smsdesktop.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun runOnIo(block: suspend () -> Unit) {
    withContext(Dispatchers.IO) { block() }
}
