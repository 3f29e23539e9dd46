package com.fendaren.smsdesktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.fendaren.smsdesktop.data.YemotAccount
import com.fendaren.smsdesktop.data.decrypted

/**
 * Adds an account, or edits [editing]. The server validates the sign-in on save; its error stays
 * on the form and nothing is stored. [onDone] runs after a save and on back.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountFormScreen(viewModel: AppViewModel, editing: YemotAccount?, accountCount: Int, onDone: () -> Unit) {
    // Stored secrets are sealed, so the form starts from the opened copy.
    val start = remember(editing?.id) { editing?.decrypted() }
    var name by remember { mutableStateOf(start?.name.orEmpty()) }
    var byPassword by remember { mutableStateOf(start?.usesPassword == true) }
    var apiKey by remember { mutableStateOf(start?.apiKey.orEmpty()) }
    var username by remember { mutableStateOf(start?.username.orEmpty()) }
    var password by remember { mutableStateOf(start?.password.orEmpty()) }
    var error by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    val showSecret = remember { mutableStateOf(false) }

    fun save() {
        error = when {
            name.isBlank() -> "יש להזין שם לחשבון"
            !byPassword && apiKey.isBlank() -> "יש להזין מפתח API"
            byPassword && (username.isBlank() || password.isBlank()) -> "יש להזין מספר מערכת וסיסמה"
            else -> null
        }
        if (error != null) return
        saving = true
        // Only the chosen sign-in is sent; a null key means sign-in by number and password.
        viewModel.saveAccount(
            editing?.id, name,
            apiKey.takeIf { !byPassword }, username.takeIf { byPassword }, password.takeIf { byPassword },
        ) { problem ->
            saving = false
            error = problem
            if (problem == null) onDone()
        }
    }

    val title = when {
        editing != null -> "עריכת חשבון"
        accountCount == 0 -> "הוספת החשבון הראשון"
        else -> "הוספת חשבון"
    }
    Scaffold(
        topBar = { BackTopBar(title, onDone) },
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(Modifier.widthIn(max = 520.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(
                    name, { name = it }, Modifier.fillMaxWidth(),
                    label = { Text("שם החשבון") }, placeholder = { Text("למשל: משרד") }, singleLine = true,
                )
                Text("כניסה באמצעות", style = MaterialTheme.typography.titleSmall)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(!byPassword, { byPassword = false }, label = { Text("מפתח API") })
                    FilterChip(byPassword, { byPassword = true }, label = { Text("מספר מערכת וסיסמה") })
                }
                if (byPassword) {
                    OutlinedTextField(
                        username, { username = it }, Modifier.fillMaxWidth(), label = { Text("מספר המערכת") },
                        singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                    SecretField(password, { password = it }, "סיסמה", showSecret)
                } else {
                    SecretField(apiKey, { apiKey = it }, "מפתח API", showSecret)
                    Text(
                        "את המפתח יוצרים בממשק הניהול של ימות, תחת ״ניהול מפתחות גישה״",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                Button(onClick = ::save, enabled = !saving, modifier = Modifier.align(Alignment.End)) {
                    Text(if (saving) "בודק מול השרת…" else "שמירה")
                }
            }
        }
    }
}

/** A single-line field whose text is hidden unless [show] is on. */
@Composable
private fun SecretField(value: String, onChange: (String) -> Unit, label: String, show: MutableState<Boolean>) {
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
        visualTransformation = if (show.value) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = { PasswordVisibilityToggle(show) },
    )
}
