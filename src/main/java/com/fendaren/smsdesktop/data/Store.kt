package com.fendaren.smsdesktop.data

import com.fendaren.smsdesktop.desktop.Log
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.serialization.json.Json

/**
 * Persistent local store for the app data model.
 *
 * Storage is a single JSON file (`<appData>/SMS-Yemot/data.json`) written via a temp file
 * that is then renamed over the target. State is held in a StateFlow; every mutation goes
 * through [update], and a debounced writer flushes changes to disk. If the file cannot be
 * read, a `data.broken-<time>.json` copy of it is kept before starting with empty data.
 */
class Store(private val file: File = defaultFile()) {

    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * load() runs while the object is being built, so the file is read synchronously before the
     * constructor returns and before the writer below starts.
     */
    private val _data = MutableStateFlow(load())
    val data: StateFlow<AppData> = _data.asStateFlow()

    val current: AppData get() = _data.value

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * drop(1) skips the value loaded at startup, so creating a Store never rewrites the file on
     * its own; only changes made through update are saved.
     */
    init {
        // Debounced auto-save: coalesce rapid updates (one flush per ~400ms of quiet). A failed
        // write is logged and the writer keeps running, so the next update is saved again.
        _data.drop(1)
            .debounce(400)
            .onEach { try { save(it) } catch (e: Exception) { Log.w("save failed", e) } }
            .launchIn(scope)
    }

    /** Apply a transformation to the data and (eventually) persist it. */
    @Synchronized
    fun update(block: (AppData) -> AppData): AppData {
        val next = block(_data.value)
        _data.value = next
        return next
    }

    @Synchronized
    fun newId(): Long {
        var id = 0L
        // Returns the value before the increment: with nextId 5 this returns 5 and stores 6. Both
        // methods lock the same monitor, so concurrent callers get distinct ids.
        update { d -> id = d.nextId; d.copy(nextId = d.nextId + 1) }
        return id
    }

    /** Force a synchronous save. */
    fun flush() = save(_data.value)

    private fun load(): AppData {
        return try {
            if (file.exists()) {
                json.decodeFromString<AppData>(AppData.serializer(), file.readText(Charsets.UTF_8))
            } else AppData()
        } catch (e: Exception) {
            // Preserve a copy of the unreadable file, then start fresh so the next save doesn't silently lose it.
            file.copyTo(File(file.parentFile, "data.broken-${System.currentTimeMillis()}.json"), overwrite = true)
            AppData()
        }
    }

    /**
     * Shares the lock with update, so flush and the debounced writer never write the temp file at
     * the same time.
     */
    @Synchronized
    private fun save(data: AppData) {
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(json.encodeToString(AppData.serializer(), data), Charsets.UTF_8)
        // Renaming onto an existing file can fail on some platforms. Then the target is deleted
        // first; if the second rename also fails, the data remains only in the .tmp file.
        if (!tmp.renameTo(file)) {
            file.delete()
            tmp.renameTo(file)
        }
    }

    companion object {
        fun dataDir(): File {
            val appData = System.getenv("APPDATA")
            return if (!appData.isNullOrBlank()) File(appData, "SMS-Yemot")
            else File(System.getProperty("user.home"), ".sms-yemot")
        }
        fun defaultFile() = File(dataDir(), "data.json")
    }
}

/** Compute conversation summary rows from raw messages + meta. */
fun AppData.conversations(): List<ConversationRow> {
    // If several meta entries share a key, associateBy keeps the last one.
    val metaByKey = meta.associateBy { Triple(it.accountId, it.peer, it.thread) }
    // Blocked messages are dropped first, so a conversation with only blocked messages gets no
    // row.
    return messages.asSequence()
        .filter { !it.blocked }
        .groupBy { Triple(it.accountId, it.peer, it.thread) }
        .map { (key, list) ->
            val last = list.maxWith(compareBy<SmsMessage> { it.timestamp }.thenBy { it.id })
            val m = metaByKey[key]
            ConversationRow(
                key.first,
                key.second,
                key.third,
                last.body,
                last.direction,
                last.status,
                last.timestamp,
                list.count { !it.read },
                m?.pinned ?: false,
                m?.archived ?: false,
            )
        }
        .sortedWith(compareByDescending<ConversationRow> { it.pinned }.thenByDescending { it.timestamp })
}

/** All (non-blocked) messages of one conversation, oldest first. */
fun AppData.conversation(accountId: Long, peer: String, thread: String): List<SmsMessage> =
    messages.filter { it.accountId == accountId && it.peer == peer && it.thread == thread && !it.blocked }
        .sortedWith(compareBy<SmsMessage> { it.timestamp }.thenBy { it.id })
