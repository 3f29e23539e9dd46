package com.fendaren.smsdesktop.ui

import androidx.compose.ui.graphics.Color

/**
 * Reads Windows look-and-feel settings that aren't exposed by the JDK
 * (notably the system accent color, used to tint the app to match the OS).
 * Returns null on non-Windows or on any failure, so callers can fall back to
 * their default theme.
 */
object WindowsLook {
    /**
     * Evaluated once per process; a missing os.name counts as not Windows.
     */
    private val isWindows =
        (System.getProperty("os.name") ?: "").startsWith("Windows")

    /**
     * The system accent color (HKCU \Software\Microsoft\Windows\DWM AccentColor),
     * which Windows stores as ABGR. Returns a Compose [Color] (alpha ignored),
     * or null if it can't be read.
     */
    fun accentColor(): Color? {
        if (!isWindows) return null
        return try {
            val process = ProcessBuilder(
                "reg", "query",
                "HKCU\\Software\\Microsoft\\Windows\\DWM",
                "/v", "AccentColor",
            ).redirectErrorStream(true).start()
            // Blocks until reg closes its output. Errors are merged in and contain no 0x value, so
            // they yield null.
            val out = process.inputStream.bufferedReader().readText()
            // Output ends with e.g. "AccentColor    REG_DWORD    0xff7a5228".
            val hex = Regex("0x([0-9a-fA-F]+)").find(out)?.groupValues?.get(1) ?: return null
            // Long avoids Int overflow on eight digits. In the example, red is 0x28, green 0x52
            // and blue 0x7a.
            val abgr = hex.toLong(16)
            val r = (abgr and 0xFF).toInt()
            val g = ((abgr shr 8) and 0xFF).toInt()
            val b = ((abgr shr 16) and 0xFF).toInt()
            Color(r, g, b)
        } catch (e: Exception) {
            null
        }
    }
}
