/*
 * Holds polling, popup, notification, startup and tray options as one serializable value, where
 * every field has a default so missing fields decode to those defaults.
 */
package com.fendaren.smsdesktop.data

import kotlinx.serialization.Serializable

/**
 * Every property is a val, so changing a setting means building a new instance, for example with
 * copy().
 */
@Serializable
data class Settings(
    val pollSeconds: Int = 3,
    val whitelistOnly: Boolean = false,
    val popupEnabled: Boolean = true,
    val popupSeconds: Int = 20,
    val popupSound: Boolean = true,
    val windowsNotification: Boolean = true,
    val startWithWindows: Boolean = true,
    val startMinimized: Boolean = true,
    val closeToTray: Boolean = true,
    val hiddenTips: Set<String> = emptySet(),
) {
    /**
     * The default pollSeconds of 3 is one of these choices.
     */
    companion object {
        // Selectable polling intervals, in seconds.
        val POLL_CHOICES = listOf(1, 2, 3, 5, 10, 30, 60)
    }
}
