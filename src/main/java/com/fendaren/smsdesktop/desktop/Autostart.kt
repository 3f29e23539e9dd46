/*
 * Adds or removes a per-user Windows Run registry value named SMS Yemot by running reg.exe, so
 * that the EXE starts with --minimized at logon. Success is judged only by the exit code of reg.
 */
package com.fendaren.smsdesktop.desktop

import java.io.File

/** הפעלה אוטומטית בעליית Windows. חל רק על Windows,
 *  כשהיישום מושק על ידי ה-EXE (`launch4j.exefile`). */
object Autostart {

    private val isWindows = (System.getProperty("os.name") ?: "").startsWith("Windows")

    private fun exePath(): String? {
        val p = System.getProperty("launch4j.exefile") ?: return null
        return if (File(p).exists()) p else null
    }

    fun enable(): Boolean {
        val exe = exePath() ?: return false
        // The EXE path is quoted so that paths with spaces survive. /f overwrites an existing
        // value without prompting.
        return run(
            "reg", "add", "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run",
            "/v", "SMS Yemot", "/t", "REG_SZ", "/d", "\"$exe\" --minimized", "/f",
        )
    }

    /**
     * Reports success if the delete exits 0, or if a later query finds no value. Removing an
     * absent entry, or calling this off Windows, therefore returns true.
     */
    fun disable(): Boolean =
        run("reg", "delete", "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run", "/v", "SMS Yemot", "/f") || !isEnabled()

    fun isEnabled(): Boolean {
        if (!isWindows) return false
        return try {
            val p = ProcessBuilder("reg", "query", "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run", "/v", "SMS Yemot")
                .redirectErrorStream(true).start()
            // Exit code 0 means the value exists. The merged output is never read.
            p.waitFor() == 0
        } catch (e: Exception) {
            false
        }
    }

    private fun run(vararg cmd: String): Boolean {
        if (!isWindows) return false
        return try {
            ProcessBuilder(*cmd).redirectErrorStream(true).start().waitFor() == 0
        } catch (e: Exception) {
            false
        }
    }
}
