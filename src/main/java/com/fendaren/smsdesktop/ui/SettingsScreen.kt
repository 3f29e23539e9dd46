package com.fendaren.smsdesktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fendaren.smsdesktop.data.Settings
import com.fendaren.smsdesktop.data.YemotAccount
import java.time.LocalDate

// Choices for how long a popup stays on screen, in seconds.
private val POPUP_SECONDS = listOf(5, 10, 20, 30, 60)

/** Accounts, polling, notifications, startup, filtering, backup and the version. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(viewModel: AppViewModel, accounts: List<YemotAccount>, snackbar: SnackbarHostState) {
    val settings = viewModel.settings.collectAsState()
    val s = settings.value
    Scaffold(
        topBar = { BackTopBar("הגדרות") { viewModel.back() } },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad ->
        LazyColumn(
            Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Heading("חשבונות", Modifier.weight(1f))
                    TextButton(onClick = { viewModel.refreshBalances() }) { Text("ריענון יתרות") }
                }
            }
            items(accounts, key = { it.id }) { AccountCard(viewModel, it) }
            item {
                OutlinedButton(onClick = { viewModel.navigate(Screen.AccountForm(null)) }) {
                    Icon(Icons.Outlined.Add, null)
                    Spacer(Modifier.width(8.dp))
                    Text("הוספת חשבון נוסף")
                }
            }

            item { Heading("סנכרון") }
            item {
                Card(Modifier.fillMaxWidth()) {
                    Choices("בדיקת הודעות חדשות כל", Settings.POLL_CHOICES, s.pollSeconds) { v ->
                        viewModel.updateSettings { it.copy(pollSeconds = v) }
                    }
                }
            }

            item { Heading("התראות") }
            item {
                Card(Modifier.fillMaxWidth()) {
                    SwitchRow("התראת Windows", "הודעה נכנסת מוצגת גם כהתראה של המערכת", s.windowsNotification) { v ->
                        viewModel.updateSettings { it.copy(windowsNotification = v) }
                    }
                    SwitchRow("חלון קופץ", "הודעה נכנסת נפתחת בחלון קטן בפינת המסך", s.popupEnabled) { v ->
                        viewModel.updateSettings { it.copy(popupEnabled = v) }
                    }
                    Choices("החלון הקופץ נסגר אחרי", POPUP_SECONDS, s.popupSeconds) { v ->
                        viewModel.updateSettings { it.copy(popupSeconds = v) }
                    }
                    SwitchRow("צליל", "השמעת צליל כשהחלון הקופץ נפתח", s.popupSound) { v ->
                        viewModel.updateSettings { it.copy(popupSound = v) }
                    }
                }
            }

            item { Heading("הפעלה") }
            item { StartupCardItem(viewModel, settings) }

            item { Heading("כללי") }
            item { BlockingNavItem(viewModel) }
            item { ResetTipsNavItem(viewModel) }

            item { Heading("גיבוי") }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The dialogs return null on cancel; the view model reports the result.
                    OutlinedButton(onClick = {
                        FilePicker.save("sms-yemot-${LocalDate.now()}.json")?.let { viewModel.exportBackup(it) }
                    }) { Text("ייצוא גיבוי") }
                    OutlinedButton(onClick = { FilePicker.open()?.let { viewModel.importBackup(it) } }) {
                        Text("שחזור מגיבוי")
                    }
                }
            }

            item {
                Text(
                    "SMS ימות · גרסה ${AppInfo.VERSION}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

@Composable
private fun Heading(text: String, modifier: Modifier = Modifier) =
    Text(text, modifier, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)

/** A titled row of chips, one per value in seconds. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Choices(title: String, values: List<Int>, selected: Int, onPick: (Int) -> Unit) {
    Column(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
        Text(title, style = MaterialTheme.typography.titleSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            values.forEach { v ->
                FilterChip(v == selected, { onPick(v) }, label = { Text("$v שנ׳") })
            }
        }
    }
}

/** One account: sender, split, balance, sync state, edit and delete. */
@Composable
private fun AccountCard(viewModel: AppViewModel, account: YemotAccount) {
    var confirmDelete by remember { mutableStateOf(false) }
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(vertical = 12.dp)) {
            Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(account.name, style = MaterialTheme.typography.titleMedium)
                        account.mainNumber?.let { Text("מספר ראשי: ${formatPhone(it)}", color = muted) }
                    }
                    IconButton(onClick = { viewModel.navigate(Screen.AccountForm(account.id)) }) {
                        Icon(Icons.Outlined.Edit, "עריכה")
                    }
                    IconButton(onClick = { confirmDelete = true }) { Icon(Icons.Outlined.Delete, "מחיקה") }
                }
                SenderChoice(viewModel, account)
            }
            SwitchRow(
                "הפרדה לפי מספר שולח",
                "שיחה נפרדת לכל מספר של החשבון שההודעה נשלחה אליו או ממנו",
                account.splitByNumber,
            ) { viewModel.setSplitByNumber(account, it) }
            Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                account.units?.let { units ->
                    val expiry = when {
                        account.unitsExpired -> " · פג תוקף"
                        account.unitsExpireDate != null -> " · בתוקף עד ${account.unitsExpireDate}"
                        else -> ""
                    }
                    Text(
                        "יתרה: ${formatUnits(units)} יחידות$expiry",
                        color = if (account.unitsExpired) MaterialTheme.colorScheme.error else muted,
                    )
                }
                account.smsUnits?.let { Text("יחידות SMS: ${formatUnits(it)}", color = muted) }
                Text(formatRelativeSync(account.lastSyncAt), color = muted)
                account.lastError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
    }
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("מחיקת החשבון") },
            text = { Text("החשבון ״${account.name}״ וכל ההודעות שלו יימחקו מהמחשב הזה.") },
            confirmButton = {
                TextButton(onClick = { confirmDelete = false; viewModel.deleteAccount(account) }) { Text("מחיקה") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("ביטול") } },
        )
    }
}

/** The sender: picked from the approved numbers, typed as a name where allowed, or fixed. */
@Composable
private fun SenderChoice(viewModel: AppViewModel, account: YemotAccount) {
    val sender = account.effectiveSender?.let(::formatPhone) ?: "לא נקבע"
    if (account.senderLocked) {
        Text("שולח: $sender (קבוע במערכת)")
        return
    }
    var menuOpen by remember { mutableStateOf(false) }
    var typed by remember { mutableStateOf("") }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box {
            OutlinedButton(onClick = { menuOpen = true }) {
                Text("שולח: $sender")
                Icon(Icons.Outlined.ArrowDropDown, null)
            }
            DropdownMenu(menuOpen, { menuOpen = false }) {
                account.approvedSenderList.forEach { n ->
                    DropdownMenuItem(
                        text = { Text(formatPhone(n)) },
                        onClick = { menuOpen = false; viewModel.setSender(account, n) },
                    )
                }
            }
        }
        IconButton(onClick = { viewModel.refreshSenders(account) }) { Icon(Icons.Outlined.Refresh, "ריענון זיהויים") }
    }
    if (account.allowTextSender) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                typed, { typed = it }, Modifier.width(280.dp),
                label = { Text("או שם שולח באותיות") }, singleLine = true,
            )
            TextButton(onClick = { viewModel.setSender(account, typed) }, enabled = typed.isNotBlank()) {
                Text("קביעה")
            }
        }
    }
}
