package com.fendaren.smsdesktop.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fendaren.smsdesktop.data.YemotAccount
import com.fendaren.smsdesktop.data.isValidPhone

/** A message to a typed number; once sent, its chat replaces this screen. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewMessageScreen(viewModel: AppViewModel, accounts: List<YemotAccount>) {
    var accountId by remember { mutableStateOf(accounts.first().id) }
    var number by remember { mutableStateOf("") }
    var text by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    fun send() {
        if (!isValidPhone(number)) {
            error = "מספר הטלפון אינו תקין"
            return
        }
        val account = accounts.first { it.id == accountId }
        // An account split by number keeps each of our numbers in its own thread, so the message
        // goes to the thread of the sender it goes out from.
        val thread = if (account.splitByNumber) account.effectiveSender.orEmpty() else ""
        viewModel.send(accountId, number, thread, text)
        viewModel.openChat(accountId, number, thread, replaceTop = true)
    }

    Scaffold(
        topBar = { BackTopBar("הודעה חדשה") { viewModel.back() } },
    ) { padding ->
        Column(
            Modifier.padding(padding).padding(16.dp).widthIn(max = 640.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (accounts.size > 1) Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                accounts.forEach { a -> FilterChip(accountId == a.id, { accountId = a.id }, { Text(a.name) }) }
            }
            OutlinedTextField(
                value = number,
                onValueChange = { number = it; error = null },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("מספר הנמען") },
                singleLine = true,
                isError = error != null,
                supportingText = error?.let { { Text(it) } },
            )
            OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(), label = { Text("הודעה") }, minLines = 4)
            Button(onClick = ::send, enabled = text.isNotBlank(), modifier = Modifier.align(Alignment.End)) {
                Icon(Icons.AutoMirrored.Outlined.Send, null)
                Spacer(Modifier.width(8.dp))
                Text("שליחה")
            }
        }
    }
}
