/*
 * Holds the desktop SMS client's screen state as flows derived from the store's data flow, and
 * passes user actions to the sync engine through coroutines on a Main-dispatcher scope. Accounts,
 * settings, conversations, blocked messages and rules are each de-duplicated and kept hot with
 * stateIn, so screens always read a current value. Navigation is a stack of Screen values whose
 * last entry is the visible screen. Network and file work moves to Dispatchers.IO inside launched
 * coroutines, and every outcome the user should see goes through say() to the snackbar flow.
 */
package com.fendaren.smsdesktop.ui

import com.fendaren.smsdesktop.data.BlockRule
import com.fendaren.smsdesktop.data.BlockType
import com.fendaren.smsdesktop.data.ConversationRow
import com.fendaren.smsdesktop.data.SendStatus
import com.fendaren.smsdesktop.data.Settings
import com.fendaren.smsdesktop.data.SmsMessage
import com.fendaren.smsdesktop.data.Store
import com.fendaren.smsdesktop.data.YemotAccount
import com.fendaren.smsdesktop.data.YemotErrors
import com.fendaren.smsdesktop.data.conversations
import com.fendaren.smsdesktop.data.normalizePhone
import com.fendaren.smsdesktop.desktop.Autostart
import com.fendaren.smsdesktop.sync.SyncEngine
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class AppViewModel(val store: Store, val engine: SyncEngine) {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope and every other
     * action launched later.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private fun io(block: suspend () -> Unit) = scope.launch { block() }

    private val data = store.data
    /**
     * Seeding with store.current gives screens a real value at once, and distinctUntilChanged
     * drops store emissions whose accounts did not change.
     */
    val accounts = AccountsFlow(data).distinctUntilChanged()
        .stateIn(scope, SharingStarted.Eagerly, store.current.accounts)
    val settings = SettingsFlow(data).distinctUntilChanged()
        .stateIn(scope, SharingStarted.Eagerly, store.current.settings)

    // ---- list screen state + derived lists ----
    private val _query = MutableStateFlow("")
    val query = _query.asStateFlow()
    private val _accountFilter = MutableStateFlow<Long?>(null)
    val accountFilter = _accountFilter.asStateFlow()

    /**
     * The seed is computed from the current snapshot, so the list is filled before the first
     * emission arrives.
     */
    private val allConversations = ConversationsFlow(data).distinctUntilChanged()
        .stateIn(scope, SharingStarted.Eagerly, store.current.conversations())

    /** Rows of [allConversations] narrowed by archive state, search text and account filter. */
    private fun filtered(archived: Boolean): StateFlow<List<ConversationRow>> =
        combine(allConversations, _query, _accountFilter) { rows, q, acc ->
            ConversationRowFilter(archived).filter(rows, q, acc)
        }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    /**
     * Both variants read the same query and account filter, so one search box narrows the inbox
     * and the archive together.
     */
    val conversations = filtered(false)
    val archivedConversations = filtered(true)

    /**
     * These two start from an empty list rather than the current snapshot, so they are empty until
     * the first emission.
     */
    val blockedMessages = BlockedMessagesFlow(data).distinctUntilChanged()
        .stateIn(scope, SharingStarted.Eagerly, emptyList())
    val blockRules = BlockRulesFlow(data).distinctUntilChanged()
        .stateIn(scope, SharingStarted.Eagerly, emptyList())

    // ---- navigation ----
    private val _stack = MutableStateFlow<List<Screen>>(listOf(Screen.Inbox))
    /**
     * The whole stack is exposed, and back() never removes its first entry, so the stack is never
     * empty.
     */
    val screen = _stack.asStateFlow()

    internal val _refreshing = MutableStateFlow(false)
    val refreshing = _refreshing.asStateFlow()

    /**
     * There is no replay: a message emitted while nothing collects is dropped, and once 8 messages
     * are waiting, tryEmit returns false and the text is lost.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val snackbar = _messages.asSharedFlow()
    fun say(text: String) = _messages.tryEmit(text)

    // Onboarding cards hidden for this session only (reappear after a restart).
    // Permanent hiding goes through settings.hiddenTips instead.
    private val _dismissedTips = MutableStateFlow<Set<String>>(emptySet())
    val dismissedTips = _dismissedTips.asStateFlow()
    /**
     * Adding to a set makes dismissing the same key twice a no-op.
     */
    fun dismissTip(key: String) { _dismissedTips.value = _dismissedTips.value + key }
    fun hideTipForever(key: String) =
        updateSettings { it.copy(hiddenTips = it.hiddenTips + key) }

    /** Clears both the persisted dismissals and the session ones. */
    fun resetTips() {
        updateSettings { it.copy(hiddenTips = emptySet()) }
        _dismissedTips.value = emptySet()
        say("כל ההודעות יוצגו שוב")
    }

    fun navigate(screen: Screen) { _stack.value = _stack.value + screen }
    /**
     * The peer is normalized so that different spellings of one number open the same chat key.
     */
    fun openChat(accountId: Long, peer: String, thread: String = "", replaceTop: Boolean = false) {
        val chat = Screen.Chat(accountId, normalizePhone(peer), thread)
        // A chat on top is replaced rather than stacked, so back() returns to the list. For
        // example, [Inbox, Chat A] becomes [Inbox, Chat B], and with replaceTop [Inbox, X] becomes
        // [Inbox, Chat].
        val base = if (replaceTop || _stack.value.last() is Screen.Chat) _stack.value.dropLast(1)
        else _stack.value
        _stack.value = base + chat
    }
    /** @return false when at root. */
    fun back(): Boolean {
        if (_stack.value.size <= 1) return false
        _stack.value = _stack.value.dropLast(1)
        return true
    }

    // In-conversation search of the chat screen, opened by its button and by Ctrl+F.
    private val _searchOpen = MutableStateFlow(false)
    val searchOpen = _searchOpen.asStateFlow()
    fun openSearch() { _searchOpen.value = true }
    fun closeSearch() { _searchOpen.value = false }

    fun setQuery(v: String) { _query.value = v }
    fun setAccountFilter(id: Long?) { _accountFilter.value = id }

    /** Re-entry guarded by [refreshing]. */
    fun refresh(userInitiated: Boolean = true) {
        // The flag is cleared in finally, so a refresh that throws cannot leave it stuck at true.
        // The flag is set before the launch, so a second call made before the coroutine starts
        // is turned away too.
        if (_refreshing.value) return
        _refreshing.value = true
        scope.launch {
            try {
                runRefresh(userInitiated)
            } finally {
                _refreshing.value = false
            }
        }
    }

    fun markAllRead() = io { engine.markAllRead() }
    fun markRead(row: ConversationRow) = io { engine.markRead(row.accountId, row.peer, row.thread) }
    fun setPinned(row: ConversationRow, pinned: Boolean) =
        io { engine.setPinned(row.accountId, row.peer, row.thread, pinned) }

    /**
     * The confirmation is shown right away, not after the engine call finishes.
     */
    fun setArchived(row: ConversationRow, archived: Boolean) {
        io { engine.setArchived(row.accountId, row.peer, row.thread, archived) }
        say(if (archived) "השיחה הועברה לארכיון" else "השיחה הוחזרה לתיבה")
    }
    fun deleteConversation(accountId: Long, peer: String, thread: String) {
        io { engine.deleteConversation(accountId, peer, thread) }
        // The stack is popped only when a chat is on top, so deleting from the list leaves
        // navigation unchanged.
        if (_stack.value.lastOrNull() is Screen.Chat) back()
    }

    /**
     * Each call returns a new cold flow that is not shared, so every collector runs its own
     * pipeline.
     */
    fun conversation(accountId: Long, peer: String, thread: String): Flow<List<SmsMessage>> =
        ConversationFlow(data, accountId, peer, thread).distinctUntilChanged()

    // ---- chat actions ----
    fun markRead(accountId: Long, peer: String, thread: String) =
        io { engine.markRead(accountId, peer, thread) }

    fun send(accountId: Long, peer: String, thread: String, body: String,
             flash: Boolean = false, scheduledAt: Long? = null) = scope.launch {
        val result = withContext(Dispatchers.IO) {
            sendResult(accountId, peer, thread, body, flash, scheduledAt)
        }
        // A null result, or any status other than these two, shows nothing.
        when (result?.status) {
            SendStatus.FAILED ->
                say("השליחה נכשלה: ${result.statusDetail}")
            SendStatus.SCHEDULED ->
                say("ההודעה תישלח ב-${formatFull(result.timestamp)}")
            else -> Unit
        }
    }

    fun retry(m: SmsMessage) = io { engine.retry(m.id) }
    fun cancelScheduled(m: SmsMessage) {
        io { engine.cancelScheduled(m.id) }
        say("התזמון בוטל")
    }
    fun deleteMessage(m: SmsMessage) = io { engine.deleteMessage(m.id) }

    // ---- rules / block list ----
    fun addRule(type: BlockType, value: String, allow: Boolean, alsoWords: String? = null) {
        if (value.isBlank()) return
        // Extra words are trimmed and kept only when non-empty and the rule is not itself a
        // keyword rule. For example, "  " becomes null, and "x" on a KEYWORD rule also becomes
        // null.
        val words = alsoWords?.trim()?.takeIf { it.isNotEmpty() && type != BlockType.KEYWORD }
        io { engine.addRule(BlockRule(type = type, value = value.trim(),
            allow = allow, alsoWords = words)) }
        say(if (allow) "נוסף לרשימה הלבנה" else "נוסף לרשימה השחורה")
    }
    /** Block action from a chat: adds the number rule and returns to the list. */
    fun blockPeer(peer: String) { addRule(BlockType.NUMBER, peer, allow = false); if (_stack.value.lastOrNull() is Screen.Chat) back() }
    fun allowPeer(peer: String) = addRule(BlockType.NUMBER, peer, allow = true)
    fun removeRule(rule: BlockRule) = io { engine.removeRule(rule) }
    fun setWhitelistOnly(v: Boolean) = io { engine.setWhitelistOnly(v) }
    fun clearBlockedMessages() = io { engine.clearBlocked() }

    // ---- accounts ----
    fun saveAccount(accountId: Long?, name: String, apiKey: String?, username: String?,
                    password: String?, onDone: (String?) -> Unit) {
        // onDone receives whatever saveAccountAndReport passes it.
        scope.launch {
            saveAccountAndReport(accountId, name, apiKey, username, password, onDone)
        }
    }

    fun setSender(account: YemotAccount, sender: String) = scope.launch {
        // A null result from setSenderProblem means no problem, so the confirmation is shown
        // instead.
        val error = withContext(Dispatchers.IO) { setSenderProblem(account, sender) }
        say(error ?: "זיהוי השולח עודכן")
    }

    fun setSplitByNumber(account: YemotAccount, split: Boolean) =
        io { engine.setSplitByNumber(account.id, split) }

    fun refreshSenders(account: YemotAccount) = scope.launch {
        try {
            val refreshed = withContext(Dispatchers.IO) { fetchUpdatedAccount(account) }
            val list = refreshed?.approvedSenderList
            // A null account or an empty list gives a hint about the key's permission, and an
            // exception is turned into text by YemotErrors.
            say(if (list.isNullOrEmpty())
                "לא התקבלו זיהויים. ודאו שלמפתח יש הרשאה ל-GetApprovedCallerIDs"
            else "רשימת הזיהויים עודכנה")
        } catch (e: Exception) { say(YemotErrors.fromThrowable(e)) }
    }

    /**
     * Uses the current snapshot of accounts and refreshes balances one after another in a single
     * coroutine.
     */
    fun refreshBalances() = io { accounts.value.forEach { engine.refreshBalance(it.id) } }
    fun deleteAccount(account: YemotAccount) {
        io { engine.deleteAccount(account.id) }
        // Clears the filter so the lists do not stay narrowed to an account that no longer exists.
        if (_accountFilter.value == account.id) _accountFilter.value = null
    }

    // ---- settings ----
    fun updateSettings(edit: (Settings) -> Settings) {
        // The edit runs inside store.update on the latest settings, so back-to-back edits build on
        // each other.
        store.update { it.copy(settings = edit(it.settings)) }
    }

    /** Flips the OS autostart entry and remembers the choice. */
    fun setStartWithWindows(enabled: Boolean) {
        // The choice is saved even when the OS call fails, and a false result only adds a message.
        val ok = if (enabled) Autostart.enable() else Autostart.disable()
        updateSettings { it.copy(startWithWindows = enabled) }
        if (!ok) say(if (enabled) "לא ניתן להגדיר הפעלה אוטומטית (התוכנה לא הופעלה מקובץ ה-exe)"
        else "לא ניתן לבטל הפעלה אוטומטית")
    }

    // ---- export / restore ----
    fun exportBackup(file: File) = scope.launch {
        try {
            withContext(Dispatchers.IO) { ExportBackupWriter(file, this@AppViewModel).write() }
            say("הגיבוי נשמר")
        } catch (e: Exception) {
            // The exception's message is put into the text as is, so a message-less exception
            // shows "null".
            say("שמירת הגיבוי נכשלה: ${e.message}")
        }
    }

    fun importBackup(file: File) = scope.launch {
        try {
            val (added, skippedForeign) =
                withContext(Dispatchers.IO) { ImportBackupTask(file, this@AppViewModel).run() }
            // The note is added only when at least one message was skipped. For example, 3 skipped
            // adds "(3 …)" after the restored count.
            val extra = if (skippedForeign > 0) " ($skippedForeign דולגו: החשבון שלהן לא קיים)" else ""
            say("שוחזרו $added הודעות$extra")
        } catch (e: Exception) {
            say("השחזור נכשל: ${e.message}")
        }
    }
}
