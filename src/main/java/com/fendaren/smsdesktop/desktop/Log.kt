package com.fendaren.smsdesktop.desktop

import com.fendaren.smsdesktop.data.Store
import java.io.File
import java.time.LocalDateTime

/** רישום לוג פשוט לקובץ log.txt בתיקיית הנתונים — בלי שום תלות. */
object Log {
    private val file by lazy { File(Store.dataDir(), "log.txt") }
    fun w(msg: String, e: Throwable? = null) {
        // Logging never throws; any I/O error is dropped.
        runCatching {
            file.parentFile.mkdirs()
            // Past 1,000,000 bytes the whole file is deleted, not trimmed.
            if (file.length() > 1_000_000) file.delete() // חיתוך גס
            file.appendText("${LocalDateTime.now()} $msg ${e?.stackTraceToString() ?: ""}\n")
        }
    }
}
