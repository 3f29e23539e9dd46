/*
 * Lists every screen the app can show as one sealed type, so an exhaustive when over Screen covers
 * each; only Chat and AccountForm carry parameters.
 */
package com.fendaren.smsdesktop.ui

/** מסכי האפליקציה. */
sealed interface Screen {
    data object Inbox : Screen

    /** [thread] ריק כברירת מחדל. */
    data class Chat(
        val accountId: Long,
        val peer: String,
        val thread: String = "",
    ) : Screen

    data object NewMessage : Screen
    data object Settings : Screen
    data object Archive : Screen
    data object Blocking : Screen

    data class AccountForm(val accountId: Long?) : Screen
}
