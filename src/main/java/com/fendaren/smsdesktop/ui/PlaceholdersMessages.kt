package com.fendaren.smsdesktop.ui
// TEMPORARY placeholders: replaced by the real screens.
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.fendaren.smsdesktop.data.YemotAccount
@Composable fun InboxScreen(viewModel: AppViewModel, accounts: List<YemotAccount>, snackbar: SnackbarHostState) {}
@Composable fun ArchiveScreen(viewModel: AppViewModel, accounts: List<YemotAccount>, snackbar: SnackbarHostState) {}
@Composable fun ChatScreen(viewModel: AppViewModel, accounts: List<YemotAccount>, accountId: Long, peer: String, thread: String, snackbar: SnackbarHostState) {}
@Composable fun NewMessageScreen(viewModel: AppViewModel, accounts: List<YemotAccount>) {}
