/*
 * Composes PopupContent on its own, without AppRoot, for the single message a sync stored, then
 * checks what it shows and what its buttons do. The callbacks passed in are plain lambdas, so the
 * effects are read from local flags, the view model's screen stack, the account's outgoing log and
 * the store.
 */
package com.fendaren.smsdesktop

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.fendaren.smsdesktop.data.SmsMessage
import com.fendaren.smsdesktop.ui.Screen
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Test

/** The new-message popup's actions, on a message that arrived through the stand-in. */
@OptIn(ExperimentalTestApi::class)
class PopupUiTest {
    /**
     * Adds the account, queues one arrival with a code in its text, syncs and returns the only
     * stored message.
     */
    private fun arrived(app: TestApp): SmsMessage {
        app.addAccountOne()
        app.stub.arrive("0771234567", "0501234567", null, "הקוד שלך הוא 482913")
        runBlocking { app.engine.syncAll() }
        return app.store.current.messages.single()
    }

    @Test
    fun opensTheConversationInTheWindow() = TestApp().use { app ->
        val m = arrived(app)
        var windowVisible = false
        var dismissed = false
        runComposeUiTest {
            // A count of 2 shows one more pending message besides this one. Opening the
            // conversation calls both the visibility and dismiss callbacks and pushes the chat
            // screen.
            setContent { PopupContent({}, m, 2, app.vm, { dismissed = true }, { windowVisible = it }) }
            onNodeWithText("050-123-4567").assertExists()
            onNodeWithText("העתקת הקוד 482913").assertExists()
            onNodeWithText("ועוד 1 ממתינות").assertExists()
            onNodeWithText("פתיחת השיחה").performClick()
            // waitForIdle lets the click's work finish before the flags are checked after
            // runComposeUiTest returns.
            waitForIdle()
        }
        assertTrue(windowVisible && dismissed)
        assertEquals(Screen.Chat(m.accountId, "0501234567"), app.vm.screen.value.last())
    }

    @Test
    fun repliesAndMarksRead() = TestApp().use { app ->
        val m = arrived(app)
        runComposeUiTest {
            setContent { PopupContent({}, m, 1, app.vm, {}, {}) }
            onNodeWithText("תשובה מהירה").performTextInput("מגיע")
            onNodeWithContentDescription("שליחה").performClick()
            // The quick reply goes to the message's peer, and mark-read updates that message in
            // the store, found by id.
            waitUntil(timeoutMillis = 5_000) { app.one.outLog.any { it.message == "מגיע" && it.to == "0501234567" } }
            onNodeWithText("סימון כנקרא").performClick()
            waitUntil(timeoutMillis = 5_000) { app.store.current.messages.first { it.id == m.id }.read }
        }
    }
}
