package com.fendaren.smsdesktop.desktop

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/** מניעת הפעלה כפולה: מאזינים על פורט מקומי. מי שתופס את הפורט הוא המופע הראשי;
 * מופע שני מאתר אותו ומבקש ממנו להקפיץ את החלון ויוצא. */
object SingleInstance {
    private const val PORT = 47631

    /** @return true אם זה המופע הראשי; false אם כבר רץ (ואז בקשנו ממנו להקפיץ). */
    fun acquire(onShowRequest: () -> Unit): Boolean {
        val server = try {
            // A failure to bind for any reason is treated as another instance already running.
            ServerSocket(PORT, 5, InetAddress.getLoopbackAddress())
        } catch (e: Exception) {
            // כבר רץ — בקש מהראשי להקפיץ ויציאה
            runCatching { Socket(InetAddress.getLoopbackAddress(), PORT).use { it.getOutputStream().write("show\n".toByteArray()) } }
            return false
        }
        // Daemon thread, so it never keeps the JVM alive.
        thread(name = "single-instance", isDaemon = true) {
            while (true) {
                runCatching {
                    // Any connection triggers onShowRequest; the sent text is never read.
                    server.accept().use { onShowRequest() }
                }
            }
        }
        return true
    }
}
