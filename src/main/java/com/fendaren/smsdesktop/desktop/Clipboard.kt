package com.fendaren.smsdesktop.desktop

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

/** העתקה ללוח (java.awt בלבד — ללא JavaFX). */
object Clipboard {
    fun copy(text: String) {
        // Any failure is swallowed, so copying is best effort.
        runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null) }
    }
}
