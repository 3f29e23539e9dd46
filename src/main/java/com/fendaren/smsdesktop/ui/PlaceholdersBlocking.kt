package com.fendaren.smsdesktop.ui
// TEMPORARY placeholders: replaced by the real screens.
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.fendaren.smsdesktop.data.YemotAccount
@Composable fun BlockingScreen(viewModel: AppViewModel, snackbar: SnackbarHostState) {}
