/*
 * Routes the UI. AppRoot collects the account list and the screen stack from the view model and
 * renders the top of the stack through ScreenContent, which picks the matching screen composable.
 * Messages from the view model's snackbar flow are shown in one SnackbarHostState that is passed
 * to each screen.
 */
package com.fendaren.smsdesktop.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/** Top-level router + global snackbar. Renders the screen by stack. */
@Composable
fun AppRoot(viewModel: AppViewModel) {
    val accounts by viewModel.accounts.collectAsState()
    val stack by viewModel.screen.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    // showSnackbar suspends until the current message is dismissed, so queued messages appear one
    // at a time in order.
    LaunchedEffect(Unit) { viewModel.snackbar.collect { snackbar.showSnackbar(it) } }

    // The contact book is provided down the tree, empty here.
    CompositionLocalProvider(LocalContactBook provides emptyMap()) {
        // With no accounts, the welcome screen is shown whatever the stack holds.
        if (accounts.isEmpty()) {
            WelcomeScreen(viewModel, snackbar)
            return@CompositionLocalProvider
        }
        // last() needs the stack to hold at least one entry.
        val screen = stack.last()
        BoxWithConstraints(Modifier.fillMaxSize()) {
            ScreenContent(screen, viewModel, accounts, snackbar)
        }
    }
}

@Composable
private fun ScreenContent(
    screen: Screen,
    viewModel: AppViewModel,
    list: List<com.fendaren.smsdesktop.data.YemotAccount>,
    snackbar: SnackbarHostState,
) {
    when (screen) {
        Screen.Inbox -> InboxScreen(viewModel, list, snackbar)
        is Screen.Chat -> ChatScreen(
            viewModel,
            list,
            screen.accountId,
            screen.peer,
            screen.thread,
            snackbar,
        )
        Screen.NewMessage -> NewMessageScreen(viewModel, list)
        Screen.Settings -> SettingsScreen(viewModel, list, snackbar)
        Screen.Archive -> ArchiveScreen(viewModel, list, snackbar)
        is Screen.AccountForm -> {
            // This is null when no account has this id, and the form receives that null as it is.
            val editing = list.firstOrNull { it.id == screen.accountId }
            AccountFormScreen(
                viewModel = viewModel,
                editing = editing,
                accountCount = list.size,
                onDone = { viewModel.back() },
            )
        }
        Screen.Blocking -> BlockingScreen(viewModel, snackbar)
    }
}
