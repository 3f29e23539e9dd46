/*
 * Keeps the local Store in step with Yemot SMS accounts: it validates and saves accounts, pulls
 * incoming and outgoing logs, sends immediate and scheduled messages, and edits messages,
 * conversation metadata and block rules. Every write is a store.update over a copy of AppData, and
 * reads go through store.current. syncAll holds a mutex, so rounds from the poller and from direct
 * calls never overlap. Each round syncs every account (incoming, then optionally outgoing), sends
 * due scheduled messages and then emits the new unblocked incoming batch, which notifications
 * splits into single messages. All server calls go through withToken, which supplies the API key
 * or a session token and logs in again once if the session has expired.
 */
package com.fendaren.smsdesktop.sync

import com.fendaren.smsdesktop.data.AppData
import com.fendaren.smsdesktop.data.BlockRule
import com.fendaren.smsdesktop.data.ConversationMeta
import com.fendaren.smsdesktop.data.Direction
import com.fendaren.smsdesktop.data.MessageFilter
import com.fendaren.smsdesktop.data.SendStatus
import com.fendaren.smsdesktop.data.SmsMessage
import com.fendaren.smsdesktop.data.Store
import com.fendaren.smsdesktop.data.YemotAccount
import com.fendaren.smsdesktop.data.YemotApi
import com.fendaren.smsdesktop.data.YemotErrors
import com.fendaren.smsdesktop.data.decrypted
import com.fendaren.smsdesktop.data.normalizePhone
import com.fendaren.smsdesktop.data.sealed

import java.time.LocalDateTime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Linear search by id. It returns null when nothing matches, and the first match when ids repeat.
 */
fun AppData.account(id: Long): YemotAccount? = accounts.firstOrNull { it.id == id }

/**
 * מנוע הסנכרון: ניהול חשבונות ימות, משיכת הודעות נכנסות ונשלחות,
 * שליחה מיידית ומתוזמנת, וסינון הודעות.
 */
class SyncEngine(private val store: Store) {

    /**
     * SupervisorJob stops one failing child from cancelling the scope. All work runs on the IO
     * dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serializes syncAll, and with it sendDueScheduled.
     */
    private val mutex = Mutex()
    /**
     * The polling loop's job, checked by startPolling so that only one loop runs at a time.
     */
    private var poller: Job? = null

    /** תוצאת סנכרון: כמות הכניסות החדשות ושגיאות לפי חשבון. */
    data class SyncResult(val newIncoming: Int, val errors: List<String>)

    /**
     * The extra buffer lets syncAll's tryEmit return without suspending while slow collectors lag
     * by up to 16 batches. A batch emitted while the buffer is full, or while there are no
     * collectors, is lost.
     */
    private val _incoming = MutableSharedFlow<List<SmsMessage>>(extraBufferCapacity = 16)
    val incoming: SharedFlow<List<SmsMessage>> = _incoming.asSharedFlow()

    /** The same new messages one at a time, for the tray notifications and popups. */
    val notifications: Flow<SmsMessage> = incoming.transform { batch -> batch.forEach { emit(it) } }

    /** לולאת הסנכרון האוטומטית בזמן שהאפליקציה פתוחה. */
    fun startPolling() {
        // Returns without doing anything while a loop is active. A finished or cancelled job is
        // replaced by a new one.
        if (poller?.isActive == true) return
        poller = scope.launch {
            var round = 0
            var backoff = 0L
            while (isActive) {
                // Accounts and settings are read again on every round. With no accounts the round
                // is skipped and result is null, which counts as no error, so neither syncAll nor
                // the scheduled sends run.
                val result = if (store.current.accounts.isNotEmpty()) {
                    // חתך נשלחים: פעם ב-~30 שניות
                    val fullSync = round % maxOf(30 / maxOf(store.current.settings.pollSeconds, 1), 1) == 0
                    // A thrown syncAll yields null here. The loop keeps running and the round
                    // counts as error-free.
                    runCatching { syncAll(fullSync) }.getOrNull()
                } else null
                round++
                val base = maxOf(store.current.settings.pollSeconds, 1) * 1000L
                // אחרי כשל — מרווח מעריכי
                backoff = if (result?.errors?.isNotEmpty() == true) (backoff * 2).coerceIn(base, 5 * 60_000L) else 0L
                // Waits for the larger of the base interval and the backoff.
                delay(maxOf(base, backoff))
            }
        }
    }

    // ── חשבונות ─────────────────────────────────────────────────────────

    /** הוספת חשבון: בחירה בשיטת הכניסה ואימות בשרת. */
    suspend fun addAccount(
        name: String, apiKey: String?, username: String?, password: String?
    ): YemotAccount {
        // buildAccount picks password login when apiKey is blank. validate throws if the server
        // rejects the credentials, so a failed add stores nothing.
        var account = buildAccount(name, apiKey, username, password)
        val token = validate(account)
        // Only password accounts keep the validated token as their sessionToken. Sender info that
        // fails to load leaves the fields as they were built.
        account = applySenderInfo(
            // בכניסה בסיסמה נשמר טוקן ההתחברות
            account.copy(sessionToken = if (account.usesPassword) token else null),
            token,
        )
        // A failed balance fetch does not stop the add; only balanceCheckedAt is stamped.
        account = applyBalance(account, token)
        val saved = account.copy(id = store.newId())
        // The list stores the sealed() form, while the caller gets the value as built.
        store.update { it.copy(accounts = it.accounts + saved.sealed()) }
        return saved
    }

    /** עריכת שם/פרטי כניסה. */
    suspend fun updateCredentials(
        accountId: Long, name: String, apiKey: String?, username: String?, password: String?
    ) {
        val current = account(accountId)
            ?: throw YemotApi.ApiException("החשבון לא נמצא")
        val candidate = buildAccount(name, apiKey, username, password)
        val token = validate(candidate)
        // Keeps the stored id, sync anchors, sender and balance fields, and replaces only the name
        // and credentials. Unlike addAccount, the balance is not refreshed here.
        val updated = current.copy(
            name = candidate.name,
            apiKey = candidate.apiKey,
            username = candidate.username,
            password = candidate.password,
            sessionToken = if (candidate.usesPassword) token else null,
        )
        putAccount(applySenderInfo(updated, token).sealed())
    }

    /**
     * Removes the account together with its messages and conversation metadata in one update.
     * Rules and scheduled items of other accounts are untouched.
     */
    fun deleteAccount(id: Long) = store.update { d ->
        d.copy(
            accounts = d.accounts.filter { it.id != id },
            messages = d.messages.filterNot { it.accountId == id },
            meta = d.meta.filterNot { it.accountId == id },
        )
    }

    /** טעינת יתרה וניטור מועד השימוש. */
    suspend fun refreshBalance(accountId: Long) {
        val stored = account(accountId) ?: return
        val updated = runCatching {
            // Reads the account again inside the block, because a login in withToken may already
            // have stored a new session token. Any failure, including the login, leaves the
            // account unchanged.
            withToken(stored) { token -> applyBalance(account(accountId) ?: stored, token) }
        }.getOrNull() ?: return
        putAccount(updated)
    }

    /**
     * בחירת שולח—מספר טלפון או שם שולח.
     * מחזיר את הבעיה שהשרת דיווח, או null בהצלחה.
     */
    suspend fun setSender(accountId: Long, sender: String): String? {
        val stored = account(accountId) ?: return "החשבון לא נמצא"
        // Input with any letter is a sender name and is kept as trimmed; anything else goes
        // through normalizePhone.
        val clean = sender.trim().let {
            // שם שולח עם אותיות נשאר כמות שהוא
            if (it.any { c -> c.isLetter() }) it else it.normalizePhone()
        }
        val error = try {
            withToken(stored) { token -> YemotApi.checkSmsCallerId(token, clean) }
        } catch (e: YemotApi.ApiException) {
            null
        }
        // A non-null reply is the server's rejection, and the sender is not saved.
        if (error != null) return error
        // Saves onto a fresh read of the account, so fields written during the check are kept.
        account(accountId)?.let { putAccount(it.copy(senderId = clean)) }
        return null
    }

    /** הפרדת שיחות לפי מספר שולח ב**כל** החשבון. */
    fun setSplitByNumber(accountId: Long, split: Boolean) = store.update { d ->
        d.copy(
            accounts = d.accounts.map {
                // The flag only affects future messages. The lines below regroup the existing
                // ones.
                if (it.id == accountId) it.copy(splitByNumber = split) else it
            },
            messages = d.messages.map {
                if (it.accountId == accountId)
                    // With split, each message's thread becomes its ourNumber; without it, all
                    // messages return to the empty thread. Conversation metadata keyed by the old
                    // thread is not moved.
                    it.copy(thread = if (split) it.ourNumber else "")
                else it
            },
        )
    }

    /** ריענון מספרי השולח המאושרים של חשבון. */
    suspend fun refreshSenders(accountId: Long): YemotAccount? {
        val stored = account(accountId) ?: return null
        // Unlike refreshBalance, login errors reach the caller. applySenderInfo itself catches its
        // own failures.
        val updated = withToken(stored) { token ->
            applySenderInfo(account(accountId) ?: stored, token)
        }
        putAccount(updated)
        return updated
    }

    private fun account(id: Long) = store.current.accounts.find { it.id == id }

    /**
     * Replaces by id. If the account has been deleted in the meantime, nothing is added.
     */
    private fun putAccount(a: YemotAccount) = store.update { d ->
        d.copy(accounts = d.accounts.map { if (it.id == a.id) a else it })
    }

    private fun buildAccount(name: String, apiKey: String?, username: String?, password: String?): YemotAccount {
        // A null or blank apiKey means password login. Otherwise any username and password given
        // are dropped.
        val usesPassword = apiKey.isNullOrBlank()
        return YemotAccount(
            name = name.trim(),
            apiKey = apiKey?.trim().orEmpty(),
            // שם המשתמש נשמר כספרות בלבד
            username = if (usesPassword) username?.filter { it.isDigit() } else null,
            password = if (usesPassword) password else null,
        )
    }

    /** אימות פרטי הכניסה מול השרת; מחזיר את הטוקן. */
    private suspend fun validate(account: YemotAccount): String {
        val token = if (account.usesPassword) {
            YemotApi.login(account.username!!, account.password.orEmpty())
        } else account.apiKey
        // A one-row incoming query over the two days around now, in the ISRAEL zone, is the check;
        // any exception from it or from login aborts validate.
        val now = LocalDateTime.now(YemotApi.ISRAEL)
        // שאילתה קצרה—מאמתת גם מפתח API
        YemotApi.getIncomingSms(token, now.minusDays(1), now.plusDays(1), 1)
        return token
    }

    private suspend fun applySenderInfo(account: YemotAccount, token: String): YemotAccount = try {
        // מספרי השולח הם מידע משלים: נכשל—נשארים הערכים הישנים
        val info = YemotApi.getApprovedCallerIds(token)
        val locked = info.smsLockedId != null
        // The locked id goes first and duplicates are dropped: locked 0501 with approved [0501,
        // 0502] gives [0501, 0502].
        val approved = (listOfNotNull(info.smsLockedId) + info.approved).distinct()
        // A locked id wins. Otherwise the current sender stays if it is approved or text senders
        // are allowed. Otherwise the main number is used, which may be null.
        val primary = when {
            locked -> info.smsLockedId   // חסום על מספר אחד
            account.senderId != null && (account.senderId in approved || info.allowText) ->
                account.senderId         // נבחר ואושר
            else -> info.mainNumber
        }
        // mainNumber keeps its old value when the server returns none. The approved list is stored
        // as one comma-joined string.
        account.copy(
            mainNumber = info.mainNumber ?: account.mainNumber,
            senderId = primary,
            approvedSenders = approved.joinToString(","),
            senderLocked = locked,
            allowTextSender = info.allowText,
        )
    } catch (e: Exception) {
        account
    }

    /** טעינת היתרה ויחידות ה-SMS; כשל באחת מהן לא משנה את ערכיה. */
    private suspend fun applyBalance(account: YemotAccount, token: String): YemotAccount {
        var acc = account
        // The two fetches are independent: each one only overwrites its own fields when it
        // succeeds.
        runCatching { YemotApi.getBalance(token) }.getOrNull()?.let {
            acc = acc.copy(units = it.units, unitsExpireDate = it.expireDate, unitsExpired = it.expired)
        }
        runCatching { YemotApi.getSmsUnits(token) }.getOrNull()?.let {
            acc = acc.copy(smsUnits = it)
        }
        // balanceCheckedAt is stamped even when both fetches fail.
        return acc.copy(balanceCheckedAt = System.currentTimeMillis())
    }

    // ── סנכרון ──────────────────────────────────────────────────────────

    /**
     * סנכרון כל החשבונות. מחזיר כמות כניסות חדשות + שגיאות לפי חשבון.
     * @param includeOutgoing גם סנכרון הנשלחות
     */
    suspend fun syncAll(includeOutgoing: Boolean = true): SyncResult = mutex.withLock {
        var total = 0
        val errors = mutableListOf<String>()
        val freshIncoming = mutableListOf<SmsMessage>()
        // Iterates the list as read at the start of the round, passing each account's copy from
        // that moment.
        for (account in store.current.accounts) {
            try {
                val newer = syncIncoming(account)
                total += newer.size
                // בסנכרון הראשון (עוגן אפס) הכול חדש—בלי הצפת התראות
                if (account.lastReceiveDate != null || account.lastSyncAt != null)
                    freshIncoming += newer
                if (includeOutgoing)
                    // Skipped when syncIncoming throws. syncOutgoing swallows its own fetch
                    // failures.
                    syncOutgoing(account)
            } catch (e: Exception) {
                // A failure is recorded on the account and in errors. lastReceiveDate stays put,
                // so the next round resumes from the same anchor.
                val msg = YemotErrors.fromThrowable(e)
                errors += "${account.name}: $msg"
                account(account.id)?.let {
                    putAccount(it.copy(lastSyncAt = System.currentTimeMillis(), lastError = msg))
                }
            }
        }
        // Runs after all accounts, whether or not they failed.
        sendDueScheduled()
        // tryEmit does not suspend, so it cannot block while the mutex is held.
        if (freshIncoming.isNotEmpty()) _incoming.tryEmit(freshIncoming)
        SyncResult(total, errors)
    }

    /**
     * משיכת הכניסות מימות מהתאריך האחרון שנשמר (בלי עוגן—30 ימים אחורה).
     * חיפוש שמגיע לתקרת 3000 שורות ממשיך מהתאריך האחרון בחיפוש נוסף.
     * מחזיר את הכניסות החדשות שלא נחסמו.
     */
    private suspend fun syncIncoming(account: YemotAccount): List<SmsMessage> {
        val now = LocalDateTime.now(YemotApi.ISRAEL)
        // A missing or unparseable anchor falls back to now minus INITIAL_DAYS.
        var from = account.lastReceiveDate?.let {
            runCatching { LocalDateTime.parse(it, YemotApi.DATE_FORMAT) }.getOrNull()
        } ?: now.minusDays(INITIAL_DAYS)
        val to = now.plusDays(1)
        var newest = account.lastReceiveDate
        val freshIncoming = mutableListOf<SmsMessage>()
        // Rules and whitelistOnly are read once per call and applied to every row on every page.
        val settings = store.current.settings
        val rules = store.current.rules
        do {
            // Captures the current value of from for the lambda, since from is reassigned between
            // pages.
            val since = from
            val page = withToken(account) { token ->
                YemotApi.getIncomingSms(token, since, to, YemotApi.MAX_INCOMING)
            }
            for (sms in page) {
                val peer = sms.source.normalizePhone()
                val ours = sms.destination.normalizePhone()
                val message = SmsMessage(
                    accountId = account.id,
                    direction = Direction.IN,
                    peer = peer,
                    ourNumber = ours,
                    body = sms.message,
                    remoteDate = sms.receiveDate,
                    timestamp = YemotApi.parseDate(sms.receiveDate)
                        ?: System.currentTimeMillis(),
                    read = false,
                    thread = if (account.splitByNumber) ours else "",
                    blocked = MessageFilter.isFiltered(
                        peer, sms.message, rules, settings.whitelistOnly
                    ),
                )
                // insertIfNew returns null for a row seen before, so overlapping windows neither
                // unarchive nor report it again. Blocked rows are stored but leave the archive
                // untouched.
                insertIfNew(message)?.let { inserted ->
                    // נכנסה—השיחה יוצאת מהארכיון
                    if (!inserted.blocked) unarchive(inserted.accountId, inserted.peer, inserted.thread)
                    freshIncoming += inserted
                }
                // newest is the greatest receiveDate by string comparison, counting blocked and
                // duplicate rows too.
                if (newest == null || sms.receiveDate > newest) newest = sms.receiveDate
            }
            // הגיע לתקרת החיפוש—ממשיכים מהתאריך האחרון
            val continueFrom = if (page.size >= YemotApi.MAX_INCOMING)
                // A full page continues from newest, but only if newest is strictly after from. A
                // full page whose rows all share the from timestamp ends the loop instead of
                // fetching the same page forever.
                newest?.let { runCatching { LocalDateTime.parse(it, YemotApi.DATE_FORMAT) }.getOrNull() }
                    ?.takeIf { it.isAfter(from) } // התקדמות אמיתית בלבד—ללא לולאה
            else null
            // Without a continuation the loop ends.
            from = continueFrom ?: break
        } while (true)
        // Saves the anchor and clears lastError. Rows repeated by the next pull from this anchor
        // are dropped by insertIfNew.
        account(account.id)?.let {
            putAccount(it.copy(lastReceiveDate = newest, lastSyncAt = System.currentTimeMillis(), lastError = null))
        }
        // Only unblocked rows are returned to syncAll.
        return freshIncoming.filterNot { it.blocked }
    }

    /** הכנסת הודעה עם מפתח קבוע—בלי כפילויות גם בין התקופות החופפות. */
    private fun insertIfNew(msg: SmsMessage): SmsMessage? {
        // A null key skips the duplicate check, so such messages are always inserted.
        val key = msg.dedupeKey
        var created: SmsMessage? = null
        store.update { d ->
            if (key != null && d.messages.any { it.dedupeKey == key }) return@update d
            // The id is taken from nextId inside the same update, and nextId moves up by one.
            // created is set only on this path, so null means a duplicate.
            msg.copy(id = d.nextId).also { created = it }.let { m ->
                d.copy(messages = d.messages + m, nextId = d.nextId + 1)
            }
        }
        return created
    }

    /**
     * סנכרון הנשלחות: עדכון סטטוס המסירה של הודעות מוכרות, השלמת פרטי
     * הודעות מקומיות והוספת הודעות שנשלחו מחוץ לאפליקציה.
     */
    private suspend fun syncOutgoing(account: YemotAccount) {
        // Any failure skips outgoing sync for this account only, without adding an error to the
        // round.
        val rows = try {
            withToken(account) { YemotApi.getSmsOutLog(it, OUT_LOG_LIMIT) }
        } catch (e: Throwable) {
            return // סנכרון הנשלחים הוא best effort
        }
        for (sms in rows) {
            val to = sms.to.normalizePhone()
            val from = sms.callerId.normalizePhone()
            // Rows with an unparseable time are skipped.
            val sentAt = YemotApi.parseDate(sms.time) ?: continue
            val (status, statusDetail) = YemotErrors.deliveryStatus(sms.deliveryReport)
            // Read again for each row, because updates earlier in the loop change the list.
            val msgs = store.current.messages

            // כבר סונכרנה? אחרת—האם זו שורה מקומית שנשלחה מכאן?
            val known = msgs.find {
                // An already-synced row matches exactly on account, peer, body and remoteDate.
                it.accountId == account.id && it.direction == Direction.OUT &&
                    it.peer == to && it.body == sms.message && it.remoteDate == sms.time
            }
            if (known != null) {
                // Writes only when the delivery status or its detail has changed.
                if (known.status != status || known.statusDetail != statusDetail)
                    updateMessage(known.copy(status = status, statusDetail = statusDetail))
                continue
            }
            val local = msgs.find {
                // Matches a row sent from here that the server has not yet confirmed (remoteDate
                // null), with the same peer and body, within ±10 minutes. sentAt 12:00:00 matches
                // timestamps from 11:50:00 to 12:10:00 inclusive, and the first match wins.
                it.accountId == account.id && it.direction == Direction.OUT &&
                    it.remoteDate == null && it.peer == to && it.body == sms.message &&
                    it.timestamp in (sentAt - MATCH_WINDOW)..(sentAt + MATCH_WINDOW)
            }
            // The server's sender number, time and status are written onto the local row, so the
            // next pass finds it as known.
            if (local != null) {
                // משלימים מהשרת את מספר השולח, התאריך והסטטוס
                updateMessage(local.copy(
                    ourNumber = from, remoteDate = sms.time,
                    status = status, statusDetail = statusDetail,
                ))
            } else {
                // נשלחה מחוץ לאפליקציה
                val newMessage = SmsMessage(
                    accountId = account.id,
                    direction = Direction.OUT,
                    peer = to,
                    ourNumber = from,
                    body = sms.message,
                    remoteDate = sms.time,
                    timestamp = sentAt,
                    status = status,
                    statusDetail = statusDetail,
                    thread = if (account.splitByNumber) from else "",
                )
                // Placed into a thread using the same splitByNumber rule as incoming messages.
                insertIfNew(newMessage)
            }
        }
    }

    // ── שליחה ───────────────────────────────────────────────────────────

    /** שליחה מיידית (scheduledAt=null) או מתוזמנת. */
    suspend fun send(
        accountId: Long, peer: String, thread: String, body: String,
        flash: Boolean = false, scheduledAt: Long? = null,
    ): SmsMessage? {
        val account = account(accountId) ?: return null
        val now = System.currentTimeMillis()
        // A scheduledAt at or before now sends immediately.
        val isScheduled = scheduledAt != null && scheduledAt > now
        // The id comes from store.newId. The row is stored before delivery, so it shows as SENDING
        // or SCHEDULED while the call runs.
        val pending = SmsMessage(
            id = store.newId(),
            accountId = accountId,
            direction = Direction.OUT,
            peer = peer.normalizePhone(),
            ourNumber = senderFor(account, thread).orEmpty(), // "" = מספר ברירת ימות
            body = body,
            remoteDate = null,
            timestamp = if (isScheduled) scheduledAt else now,
            status = if (isScheduled) SendStatus.SCHEDULED else SendStatus.SENDING,
            thread = thread,
            scheduledAt = if (isScheduled) scheduledAt else null,
            flash = flash,
        )
        store.update { it.copy(messages = it.messages + pending) }
        unarchive(accountId, pending.peer, thread) // שליחה מחזירה את השיחה מהארכיון
        // Scheduled messages are returned as stored. Immediate ones return the delivered copy with
        // SENT or FAILED.
        return if (isScheduled) pending else deliver(account, pending)
    }

    /** שליחה חוזרת של הודעה קיימת. */
    suspend fun retry(messageId: Long): SmsMessage? {
        val failed = store.current.messages.find { it.id == messageId } ?: return null
        val account = account(failed.accountId) ?: return null
        // Any stored message can be resent this way. Its schedule is cleared and the timestamp
        // moves to now.
        val pending = failed.copy(
            timestamp = System.currentTimeMillis(),
            status = SendStatus.SENDING, statusDetail = null, scheduledAt = null,
        )
        updateMessage(pending)
        return deliver(account, pending)
    }

    /**
     * Removes the message only while it is still SCHEDULED, so one already picked up for sending
     * stays.
     */
    fun cancelScheduled(messageId: Long) = store.update { d ->
        d.copy(messages = d.messages.filterNot { it.id == messageId && it.status == SendStatus.SCHEDULED })
    }

    /** שולח הודעות מתוזמנות שהגיע מועדן (רץ בתוך syncAll). */
    private suspend fun sendDueScheduled() {
        val now = System.currentTimeMillis()
        // A null scheduledAt counts as 0 and is therefore due at once.
        val due = store.current.messages.filter {
            it.status == SendStatus.SCHEDULED && (it.scheduledAt ?: 0L) <= now
        }
        for (message in due) {
            val account = account(message.accountId) ?: continue
            // Marked SENDING before the network call.
            val pending = message.copy(timestamp = now, status = SendStatus.SENDING)
            updateMessage(pending)
            deliver(account, pending)
        }
    }

    /** שרשור ריק = שולח ברירת המחדל של החשבון. */
    private fun senderFor(account: YemotAccount, thread: String): String? =
        thread.ifEmpty { null } ?: account.effectiveSender

    /**
     * A non-empty thread is itself the sender number; an empty thread uses the account's
     * effectiveSender. Exceptions never escape: they end as FAILED with a readable detail.
     */
    private suspend fun deliver(account: YemotAccount, message: SmsMessage): SmsMessage {
        val updated = try {
            val result = withToken(account) { token ->
                YemotApi.sendSms(token, senderFor(account, message.thread), message.peer, message.body, message.flash)
            }
            if (result.ok)
                // Prefers the sender number the server reports. Without one, the local ourNumber
                // stays.
                message.copy(ourNumber = result.from?.normalizePhone() ?: message.ourNumber, status = SendStatus.SENT, statusDetail = null, billing = result.billing)
            else message.copy(status = SendStatus.FAILED, statusDetail = result.error)
        } catch (e: Exception) {
            message.copy(status = SendStatus.FAILED, statusDetail = YemotErrors.fromThrowable(e))
        }
        // Written back by id. If the message has been deleted meanwhile, nothing is stored.
        updateMessage(updated)
        return updated
    }

    // ── ניהול הודעות ושיחות ─────────────────────────────────────────────

    private fun updateMessage(m: SmsMessage) = store.update { d ->
        d.copy(messages = d.messages.map { if (it.id == m.id) m else it })
    }

    /** סימון כל הודעות השיחה כנקראו. */
    fun markRead(accountId: Long, peer: String, thread: String) = store.update { d ->
        d.copy(messages = d.messages.map {
            // Only unread messages of that exact conversation are copied.
            if (!it.read && it.accountId == accountId && it.peer == peer && it.thread == thread)
                it.copy(read = true) else it
        })
    }

    fun markAllRead() = store.update { d ->
        d.copy(messages = d.messages.map { if (it.read) it else it.copy(read = true) })
    }

    fun deleteMessage(id: Long) = store.update { d ->
        d.copy(messages = d.messages.filterNot { it.id == id })
    }

    /**
     * A conversation is keyed by account, peer and thread. Both its messages and its metadata go.
     */
    fun deleteConversation(accountId: Long, peer: String, thread: String) = store.update { d ->
        d.copy(
            messages = d.messages.filterNot { it.accountId == accountId && it.peer == peer && it.thread == thread },
            meta = d.meta.filterNot { it.accountId == accountId && it.peer == peer && it.thread == thread },
        )
    }

    fun setPinned(accountId: Long, peer: String, thread: String, pinned: Boolean) =
        editMeta(accountId, peer, thread) { it.copy(pinned = pinned) }

    fun setArchived(accountId: Long, peer: String, thread: String, archived: Boolean) =
        editMeta(accountId, peer, thread) { it.copy(archived = archived) }

    /** הודעה נכנסת/נשלחת חושפת את השיחה—לא תוחבאה בארכיון. */
    private fun unarchive(accountId: Long, peer: String, thread: String) {
        // Checks first because editMeta would otherwise create a metadata entry for every new
        // conversation.
        val archived = store.current.meta.any {
            it.accountId == accountId && it.peer == peer && it.thread == thread && it.archived
        }
        if (archived) setArchived(accountId, peer, thread, false)
    }

    private fun editMeta(
        accountId: Long, peer: String, thread: String,
        edit: (ConversationMeta) -> ConversationMeta,
    ) = store.update { d ->
        val existing = d.meta.find {
            it.accountId == accountId && it.peer == peer && it.thread == thread
        } ?: ConversationMeta(accountId, peer, thread)
        // Removes by identity and appends the edited copy, so the entry moves to the end of the
        // list. A missing entry starts from ConversationMeta's defaults.
        d.copy(meta = d.meta.filterNot { it === existing } + edit(existing))
    }

    // ── סינון מיידי ─────────────────────────────────────────────────────

    fun addRule(rule: BlockRule) {
        // The rule's id comes from the same nextId counter used for messages, and the filters are
        // reapplied to every stored message.
        store.update { d -> d.copy(rules = d.rules + rule.copy(id = d.nextId), nextId = d.nextId + 1) }
        reapplyFilters()
    }

    fun removeRule(rule: BlockRule) {
        // Removal is by id, so it works with any copy of the rule.
        store.update { d -> d.copy(rules = d.rules.filterNot { it.id == rule.id }) }
        reapplyFilters()
    }

    fun setWhitelistOnly(enabled: Boolean) {
        store.update { d -> d.copy(settings = d.settings.copy(whitelistOnly = enabled)) }
        reapplyFilters()
    }

    /**
     * Recomputes blocked for every incoming message. Outgoing messages keep their current value.
     */
    fun reapplyFilters() = store.update { d ->
        d.copy(
            messages = d.messages.map { message ->
                if (message.direction != Direction.IN) message else message.copy(
                    blocked = MessageFilter.isFiltered(
                        message.peer, message.body, d.rules, d.settings.whitelistOnly
                    )
                )
            }
        )
    }

    /**
     * Permanently deletes blocked messages. Unblocking them later is not possible.
     */
    fun clearBlocked() = store.update { d -> d.copy(messages = d.messages.filterNot { it.blocked }) }

    // ── התחברות ─────────────────────────────────────────────────────────

    private suspend fun <T> withToken(stored: YemotAccount, block: suspend (String) -> T): T {
        // The decrypted copy supplies the key and credentials.
        val account = stored.decrypted()
        // API-key accounts call once, with no retry.
        if (!account.usesPassword) return block(account.apiKey)
        // Reads the stored account again so that a token saved by an earlier login replaces the
        // caller's stale copy.
        val current = account(account.id) ?: stored
        val token = current.decrypted().sessionToken ?: login(account)
        return try {
            block(token)
        } catch (e: YemotApi.ApiException) {
            // Only session expiry is retried, and only once. A second failure propagates.
            if (!e.sessionExpired) throw e
            block(login(account)) // טוקן פג—מתחבר מחדש
        }
    }

    private suspend fun login(account: YemotAccount): String {
        val token = YemotApi.login(account.username.orEmpty(), account.password.orEmpty())
        // The new token is stored in its sealed form, so later calls reuse it until it expires.
        account(account.id)?.let { putAccount(it.copy(sessionToken = token).sealed()) }
        return token
    }

    companion object {
        /**
         * Days pulled back on an account's first sync or when its anchor cannot be parsed.
         */
        const val INITIAL_DAYS = 30L
        // חלון התאמת שורות נשלחות לשורות מקומיות (±10 דקות)
        private const val MATCH_WINDOW = 10 * 60 * 1000L
        // כמה שורות אחרונות מיומן הנשלחות נבדקות בכל סנכרון
        private const val OUT_LOG_LIMIT = 500
    }
}
