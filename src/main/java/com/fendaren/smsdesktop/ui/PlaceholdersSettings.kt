package com.fendaren.smsdesktop.ui
// TEMPORARY placeholders: replaced by the real screens.
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.fendaren.smsdesktop.data.YemotAccount
val WelcomeScreenLambda1: @Composable () -> Unit = { Text("a") }
val WelcomeScreenLambda2: @Composable RowScope.() -> Unit = { Text("b") }
@Composable fun WelcomeScreen(viewModel: AppViewModel, snackbar: SnackbarHostState) {}
@Composable fun SettingsScreen(viewModel: AppViewModel, accounts: List<YemotAccount>, snackbar: SnackbarHostState) {}
@Composable fun AccountFormScreen(viewModel: AppViewModel, editing: YemotAccount?, accountCount: Int, onDone: () -> Unit) {}
