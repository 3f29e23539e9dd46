package com.fendaren.smsdesktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** The welcome heading, cached as [WelcomeScreenLambdas.heading]. */
val WelcomeHeading: @Composable () -> Unit = {
    Text("ברוכים הבאים ל-SMS ימות", style = MaterialTheme.typography.headlineMedium)
    Text(
        "שליחה וקבלה של הודעות SMS דרך מערכות ימות, מהמחשב.\nכדי להתחיל מוסיפים את החשבון הראשון.",
        style = MaterialTheme.typography.bodyLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
    )
}

/**
 * Content of the "add account" button, cached as [WelcomeScreenLambdas.addAccountButton].
 * A function reference, not a lambda: the cache calls it as a plain three-argument function,
 * which a compiler-wrapped composable lambda is not.
 */
val AddAccountButtonContent: @Composable RowScope.() -> Unit = RowScope::AddAccountContent

@Composable
private fun RowScope.AddAccountContent() {
    Icon(Icons.Outlined.Add, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text("הוספת חשבון")
}

/** Shown while there is no account; the first account is added here, through the account form. */
@Composable
fun WelcomeScreen(viewModel: AppViewModel, snackbar: SnackbarHostState) {
    var adding by remember { mutableStateOf(false) }
    Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { pad ->
        // AppRoot leaves this screen by itself once the saved account appears.
        if (adding) {
            Column(Modifier.padding(pad)) {
                AccountFormScreen(viewModel, editing = null, accountCount = 0, onDone = { adding = false })
            }
            return@Scaffold
        }
        Column(
            Modifier.fillMaxSize().padding(pad).padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(Modifier.widthIn(max = 520.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                WelcomeScreenLambdas.heading(currentComposer, 0)
            }
            Button(onClick = { adding = true }) {
                WelcomeScreenLambdas.addAccountButton(this, currentComposer, 0)
            }
        }
    }
}
