package com.fendaren.smsdesktop.ui

import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.FilenameFilter

/**
 * בוחר קובץ לטעינה/שמירה דרך דיאלוג המערכת ([FileDialog]).
 */
object FilePicker {

    /** קובץ לשמירה; null בביטול. מחזיר נתיב מלא עם סיומת .json. */
    fun save(suggestedName: String): File? {
        val d = FileDialog(null as Frame?, "שמירת גיבוי", FileDialog.SAVE)
        d.file = suggestedName
        d.isVisible = true
        // FileDialog leaves file null when the user cancels.
        val name = d.file ?: return null
        // Adds .json only when it is missing, so "backup" becomes "backup.json" and "backup.json"
        // stays as is.
        return File(d.directory, if (name.endsWith(".json")) name else "$name.json")
    }

    /** קובץ גיבוי (.json) לטעינה; null בביטול. */
    fun open(): File? {
        val d = FileDialog(null as Frame?, "בחירת קובץ גיבוי", FileDialog.LOAD)
        // endsWith is case-sensitive, so files ending in ".JSON" are filtered out.
        d.filenameFilter = FilenameFilter { _, n -> n.endsWith(".json") }
        d.isVisible = true
        val name = d.file ?: return null
        return File(d.directory, name)
    }
}
