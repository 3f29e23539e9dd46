package com.fendaren.smsdesktop.ui

/**
 * VERSION is a compile-time constant, inlined into each caller.
 */
object AppInfo {
    /** גרסת היישום. */
    const val VERSION = "1.0"
}
