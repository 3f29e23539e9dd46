package com.fendaren.smsdesktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberTrayState
import androidx.compose.ui.window.rememberWindowState
import com.fendaren.smsdesktop.data.Store
import com.fendaren.smsdesktop.data.SmsMessage
import com.fendaren.smsdesktop.desktop.Autostart
import com.fendaren.smsdesktop.desktop.Log
import com.fendaren.smsdesktop.desktop.SingleInstance
import com.fendaren.smsdesktop.sync.SyncEngine
import com.fendaren.smsdesktop.ui.AppViewModel
import java.awt.GraphicsEnvironment
import kotlin.system.exitProcess
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

/** Entry point: single instance, tray icon, main window and message popups. */
fun main(args: Array<String>) {
    // Never let a stray background-thread exception kill the tray app silently — log
    // it and keep running.
    Thread.setDefaultUncaughtExceptionHandler { _, e -> Log.w("uncaught", e) }

    // Single instance. A second launch asks the running instance to surface its
    // window and then exits.
    val openWindow = MutableStateFlow(0)
    // Incrementing a counter, not setting a flag, gives every later launch a new value, so the
    // StateFlow still emits even after the first request.
    if (!SingleInstance.acquire { openWindow.value = openWindow.value + 1 }) exitProcess(0)

    val store = Store()
    val engine = SyncEngine(store)
    // Start hidden in the tray only with --minimized, when start-minimized is enabled
    // and an account is configured. Otherwise just show the window.
    val bootHidden = args.contains("--minimized") && store.current.settings.startMinimized &&
        store.current.accounts.isNotEmpty()
    // Mirror the stored "start with Windows" choice in the autostart entry at startup.
    if (store.current.settings.startWithWindows && !Autostart.isEnabled()) Autostart.enable()
    engine.startPolling()

    application {
        val vm = remember { AppViewModel(store, engine) }
        val settings by vm.settings.collectAsState()
        val data by store.data.collectAsState()

        var windowVisible by remember { mutableStateOf(!bootHidden) }
        val popups = remember { mutableStateListOf<SmsMessage>() }
        // Index of the popup currently shown in the stack; we always display the
        // NEWEST one and dismiss it to reveal the next.
        var popupIndex by remember { mutableStateOf(0) }

        fun quit() {
            // Flushing before exit keeps pending store writes from being lost when the process
            // ends.
            store.flush()
            exitApplication()
        }

        fun show() {
            windowVisible = true
        }

        val trayState = rememberTrayState()
        val appIcon = painterResource("icon.png")
        // Blocked messages are not counted, and this count feeds both the tray tooltip and the
        // window title.
        val unread = data.messages.count { !it.read && !it.blocked }

        // A second-instance launch asks the running app to come to the foreground.
        LaunchedEffect(Unit) { openWindow.collect { if (it > 0) windowVisible = true } }

        // Desktop notifications and popups for incoming messages.
        LaunchedEffect(Unit) {
            // Messages sent from this device never raise a notification or a popup.
            engine.notifications.collect { m ->
                if (!m.fromMe) {
                    val s = store.current.settings
                    // The tray notification depends only on windowsNotification, so blocked messages
                    // still get one. The in-app popup is gated separately.
                    if (s.windowsNotification) trayState.sendNotification(Notification(m.peer, m.body))
                    if (s.popupEnabled && !m.blocked) {
                        popups.add(m)
                        // Pointing at the last index shows the message that just arrived, even if
                        // an older one was showing.
                        popupIndex = popups.size - 1
                    }
                }
            }
        }

        Tray(
            icon = appIcon,
            state = trayState,
            tooltip = if (unread > 0) "SMS ימות · $unread הודעות שלא נקראו" else "SMS ימות",
            onAction = ::show,
            menu = {
                Item("פתח את SMS ימות", onClick = { show() })
                Item("בצע סנכרון כעת", onClick = { vm.refresh(false) })
                Item(
                    if (vm.settings.value.startWithWindows) "ביטול הפעלה עם Windows" else "הפעלה עם Windows",
                    onClick = { vm.setStartWithWindows(!vm.settings.value.startWithWindows) },
                )
                Separator()
                Item("יציאה", onClick = { quit() })
            },
        )

        Window(
            onCloseRequest = {
                if (settings.closeToTray) windowVisible = false else quit()
            },
            state = rememberWindowState(position = WindowPosition(Alignment.Center), size = DpSize(1120.dp, 780.dp)),
            visible = windowVisible,
            title = if (unread > 0) "SMS ימות ($unread)" else "SMS ימות",
            icon = appIcon,
            onPreviewKeyEvent = { e ->
                // Ctrl+F focuses the in-conversation search even while typing in the
                // message box (where a focused field would otherwise swallow it).
                if (e.type == KeyEventType.KeyDown && e.key == Key.F && e.isCtrlPressed) {
                    // Returning true consumes the key, so the focused field never receives Ctrl+F.
                    vm.openSearch(); true
                } else false
            },
        ) {
            MainWindowContent(
                visible = windowVisible,
                vm = vm,
            )
        }

        // Desktop popup — shows the NEWEST of the stacked notifications; older ones
        // appear when it is dismissed.
        if (popups.isNotEmpty()) {
            // The index can be stale after a remove or clear, so it is clamped. The list is
            // non-empty here, so 0..size-1 is a valid range.
            val current = popups[popupIndex.coerceIn(0, popups.size - 1)]
            var hovered by remember { mutableStateOf(false) }

            fun dismiss(m: SmsMessage) {
                popups.remove(m)
                // After removal the next-newest message is shown. On an empty list size-1 is -1,
                // which is clamped to 0.
                popupIndex = (popups.size - 1).coerceAtLeast(0)
            }

            // Bottom-right of the primary screen's usable area (excludes the taskbar).
            val screen = remember { GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds }
            val pw = 440
            // The popup is 430 tall when the peer contains a digit, otherwise 360. For bounds
            // (0,0,1920,1040) and a 430 popup it sits at x=1920-440-12=1468 and y=1040-430-12=598.
            val ph = if (current.peer.any { it.isDigit() }) 430 else 360
            val margin = 12
            val popupState = rememberWindowState(
                position = WindowPosition(
                    (screen.x + screen.width - pw - margin).dp,
                    (screen.y + screen.height - ph - margin).dp,
                ),
                size = DpSize(pw.dp, ph.dp),
            )
            // Auto-close after the configured time unless the pointer is over the popup.
            LaunchedEffect(current.id, hovered, settings.popupSeconds) {
                // The effect is keyed on id, hover and duration, so any change cancels the running
                // timer. Leaving the popup restarts the full delay rather than resuming it.
                if (hovered) return@LaunchedEffect
                delay(settings.popupSeconds * 1000L)
                // A timeout clears the whole stack, not only the message on screen.
                popups.clear()
            }
            Window(
                onCloseRequest = { popups.clear() },
                state = popupState,
                title = "SMS חדש",
                icon = appIcon,
                undecorated = true,
                transparent = true,
                resizable = false,
                focusable = true,
                alwaysOnTop = true,
            ) {
                PopupContent(
                    hovered = { hovered = it },
                    message = current,
                    remaining = popups.size,
                    vm = vm,
                    dismiss = { dismiss(current) },
                    setWindowVisible = { windowVisible = it },
                )
            }
        }
    }
}
