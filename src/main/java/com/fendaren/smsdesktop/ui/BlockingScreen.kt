package com.fendaren.smsdesktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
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
import com.fendaren.smsdesktop.data.BlockRule
import com.fendaren.smsdesktop.data.BlockType
import com.fendaren.smsdesktop.data.SmsMessage

private val TYPE_NAMES = mapOf(
    BlockType.NUMBER to "מספר",
    BlockType.PREFIX to "קידומת",
    BlockType.KEYWORD to "מילות מפתח",
)

private val FIELD_LABELS = mapOf(
    BlockType.NUMBER to "מספר השולח",
    BlockType.PREFIX to "תחילת המספר",
    BlockType.KEYWORD to "מילים בתוכן",
)

/** Block and allow rules, whitelist-only mode and the messages the rules held back. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BlockingScreen(viewModel: AppViewModel, snackbar: SnackbarHostState) {
    val settings by viewModel.settings.collectAsState()
    val rules by viewModel.blockRules.collectAsState()
    val blocked by viewModel.blockedMessages.collectAsState()
    var confirmClear by remember { mutableStateOf(false) }

    Scaffold(
        topBar = { BackTopBar("סינון הודעות") { viewModel.back() } },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        LazyColumn(
            Modifier.padding(padding).fillMaxWidth(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Card {
                    SwitchRow(
                        title = "רק מהרשימה הלבנה",
                        summary = "הודעות שאינן תואמות כלל היתר ייחסמו",
                        checked = settings.whitelistOnly,
                    ) { viewModel.setWhitelistOnly(it) }
                }
            }
            item { AddRuleCard(viewModel) }

            item { Text("כללים", style = MaterialTheme.typography.titleMedium) }
            if (rules.isEmpty()) item { Text("אין כללים", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            items(rules, key = { it.id }) { rule -> RuleItem(rule) { viewModel.removeRule(rule) } }

            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("הודעות חסומות", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                    TextButton(onClick = { confirmClear = true }, enabled = blocked.isNotEmpty()) { Text("ניקוי הכל") }
                }
            }
            if (blocked.isEmpty()) item { Text("אין הודעות חסומות", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            items(blocked, key = { it.id }) { m -> BlockedItem(m) { viewModel.allowPeer(m.peer) } }
        }
    }

    if (confirmClear) AlertDialog(
        onDismissRequest = { confirmClear = false },
        title = { Text("למחוק את כל ההודעות החסומות?") },
        text = { Text("ההודעות יימחקו לצמיתות. הכללים נשארים.") },
        confirmButton = {
            TextButton(onClick = { confirmClear = false; viewModel.clearBlockedMessages() }) { Text("מחיקה") }
        },
        dismissButton = { TextButton(onClick = { confirmClear = false }) { Text("ביטול") } },
    )
}

/** The new-rule form; the fields clear once the rule is handed to the view model. */
@Composable
private fun AddRuleCard(viewModel: AppViewModel) {
    var type by remember { mutableStateOf(BlockType.NUMBER) }
    var allow by remember { mutableStateOf(false) }
    var value by remember { mutableStateOf("") }
    var also by remember { mutableStateOf("") }
    Card {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("כלל חדש", style = MaterialTheme.typography.titleSmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                BlockType.entries.forEach { t ->
                    FilterChip(selected = type == t, onClick = { type = t }, label = { Text(TYPE_NAMES.getValue(t)) })
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(selected = !allow, onClick = { allow = false }, label = { Text("חסימה") })
                FilterChip(selected = allow, onClick = { allow = true }, label = { Text("היתר") })
            }
            OutlinedTextField(
                value = value, onValueChange = { value = it }, singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                label = { Text(FIELD_LABELS.getValue(type)) },
                supportingText = {
                    Text(if (type == BlockType.KEYWORD) "כמה מילים מופרדות בפסיק; כלל ריק לא יתווסף"
                    else "כלל ריק לא יתווסף")
                },
            )
            // The view model drops extra words on keyword rules, so the field shows only for the others.
            if (type != BlockType.KEYWORD) OutlinedTextField(
                value = also, onValueChange = { also = it }, singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("רק אם ההודעה מכילה גם (לא חובה)") },
                supportingText = { Text("מילים מופרדות בפסיק") },
            )
            Button(onClick = {
                viewModel.addRule(type, value, allow, also)
                if (value.isNotBlank()) { value = ""; also = "" }
            }) { Text("הוספה") }
        }
    }
}

@Composable
private fun RuleItem(rule: BlockRule, onRemove: () -> Unit) {
    ListItem(
        leadingContent = { Icon(if (rule.allow) Icons.Outlined.CheckCircle else Icons.Outlined.Block, null) },
        overlineContent = { Text("${TYPE_NAMES.getValue(rule.type)} · ${if (rule.allow) "היתר" else "חסימה"}") },
        headlineContent = {
            when (rule.type) {
                BlockType.KEYWORD -> Words(rule.keywords())
                BlockType.NUMBER -> Text(formatPhone(rule.value))
                BlockType.PREFIX -> Text(rule.value)
            }
        },
        supportingContent = rule.extraKeywords().takeIf { it.isNotEmpty() }?.let { extra ->
            {
                Column {
                    Text("רק כשההודעה מכילה גם אחת מאלה:")
                    Words(extra)
                }
            }
        },
        trailingContent = {
            IconButton(onClick = onRemove) { Icon(Icons.Outlined.Delete, contentDescription = "הסרת הכלל") }
        },
    )
}

/** Each word in its own small tag. */
@Composable
private fun Words(words: List<String>) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        words.forEach {
            Surface(shape = MaterialTheme.shapes.extraSmall, color = MaterialTheme.colorScheme.secondaryContainer) {
                Text(it, Modifier.padding(horizontal = 8.dp, vertical = 2.dp))
            }
        }
    }
}

@Composable
private fun BlockedItem(m: SmsMessage, onAllow: () -> Unit) {
    ListItem(
        headlineContent = { Text(formatPhone(m.peer)) },
        supportingContent = { Text(m.body) },
        overlineContent = { Text(formatListTime(m.timestamp)) },
        trailingContent = { TextButton(onClick = onAllow) { Text("היתר לשולח") } },
    )
}
