/*
 * UI tests that drive AppRoot with a real view model and engine, then poll the store, the view
 * model's flows or the outgoing log until each click has taken effect. The helpers until, node and
 * menu wrap waitUntil so that lookups wait for state pushed off the test thread; menu reaches row
 * actions through a right-click. Most tests add one account, queue incoming messages and sync or
 * refresh. Each then walks one screen's actions in a fixed order, where later steps rely on what
 * earlier ones left in the store.
 */
package com.fendaren.smsdesktop

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.runComposeUiTest
import com.fendaren.smsdesktop.data.SendStatus
import com.fendaren.smsdesktop.ui.AppRoot
import com.fendaren.smsdesktop.ui.AppTheme
import com.fendaren.smsdesktop.ui.Screen
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

/** Waits for work the view model or the sync does off the test thread. */
@OptIn(ExperimentalTestApi::class)
private fun ComposeUiTest.until(check: () -> Boolean) = waitUntil(timeoutMillis = 10_000, condition = check)

/** The node showing [text], once the view model's state has put it on screen. */
@OptIn(ExperimentalTestApi::class)
private fun ComposeUiTest.node(text: String): SemanticsNodeInteraction {
    // Polls all matching nodes because onNodeWithText fails at once when nothing matches; the
    // final lookup still fails if the text shows up more than once.
    until { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    return onNodeWithText(text)
}

/** Opens the right-click menu of the node showing [text] and picks [action]. */
@OptIn(ExperimentalTestApi::class)
private fun ComposeUiTest.menu(text: String, action: String) {
    // After the right-click, the menu action is looked up without waiting, as the menu opens
    // within the same synchronized step.
    node(text).performMouseInput { rightClick() }
    onNodeWithText(action).performClick()
}

/** Jobs of the inbox, archive, chat and new-message screens, against the stand-in. */
@OptIn(ExperimentalTestApi::class)
class MessagesUiTest {
    /** Refresh brings what arrived; each row action, from the inbox and the archive, lands in the store. */
    @Test fun inboxRows() = TestApp().use { app ->
        app.addAccountOne()
        // These arrivals are not synced beforehand, so they can only reach the store through the
        // refresh button below.
        app.stub.arrive("0771234567", "0501111111", message = "שלום א")
        app.stub.arrive("0771234567", "0502222222", message = "שלום ב")
        // Both lambdas re-read the store on every call, so until sees fresh snapshots. a finds the
        // first sender's conversation meta and may be null until that meta exists.
        val d = { app.store.current }
        val a = { d().meta.firstOrNull { it.peer == "0501111111" } }
        runComposeUiTest {
            setContent { AppTheme { AppRoot(app.vm) } }
            onNodeWithContentDescription("רענון").performClick()
            until { d().messages.size == 2 }
            // Rows show the dashed form of a number, while the store keeps bare digits, so targets
            // and checks use different spellings.
            menu("050-111-1111", "הצמדה")
            until { a()?.pinned == true }
            menu("050-111-1111", "סימון כנקרא")
            until { d().messages.single { it.peer == "0501111111" }.read }
            // Mark-all comes after the single mark, so the second sender's message is the one it
            // changes.
            onNodeWithContentDescription("סימון הכול כנקרא").performClick()
            until { d().messages.all { it.read } }
            menu("050-111-1111", "העברה לארכיון")
            until { a()?.archived == true }
            // Archived rows only appear on the archive screen, so the restore action is picked
            // there before going back.
            onNodeWithContentDescription("ארכיון").performClick()
            menu("050-111-1111", "החזרה לתיבה")
            until { a()?.archived == false }
            onNodeWithContentDescription("חזרה").performClick()
            // Blocking from a row both adds a deny rule for the peer and flags its stored message
            // as blocked.
            menu("050-222-2222", "חסימת השולח")
            until { d().rules.any { it.value == "0502222222" && !it.allow } && d().messages.single { it.peer == "0502222222" }.blocked }
            menu("050-111-1111", "מחיקת השיחה")
            until { d().messages.none { it.peer == "0501111111" } }
        }
    }

    /** "Close" hides the tip for this run only; "don't show again" keeps it in the settings. */
    /** The search narrows the list by number (in any format) or text; the account filter by account. */
    @Test fun inboxSearchAndAccountFilter() = TestApp().use { app ->
        app.addAccountOne()
        // The second arrival belongs to this account, as the account filter shows below, so each
        // account holds one conversation.
        runBlocking { app.engine.addAccount("בית", "key-two", null, null) }
        app.stub.arrive("0771234567", "0501111111", message = "למשרד")
        app.stub.arrive("0779876543", "0502222222", message = "לבית")
        runBlocking { app.engine.syncAll() }
        runComposeUiTest {
            setContent { AppTheme { AppRoot(app.vm) } }
            node("050-222-2222")
            // A partial number with brackets and a space still narrows the list, so the query is
            // normalized before it is matched.
            onNode(hasSetTextAction()).performTextInput("(050) 111")
            until { onAllNodes(hasText("050-222-2222")).fetchSemanticsNodes().isEmpty() }
            node("050-111-1111")
            // The search is cleared before the account chip is picked, so the account filter alone
            // hides the first conversation.
            onNode(hasSetTextAction()).performTextClearance()
            onNode(hasText("בית") and isSelectable()).performClick()
            until { onAllNodes(hasText("050-111-1111")).fetchSemanticsNodes().isEmpty() }
            node("050-222-2222")
        }
    }

    /**
     * Close only adds the tip to the view model's dismissed set and shows no keep-hidden button.
     * resetTips brings the tip back, and hiding it for good writes it into the saved settings.
     */
    @Test fun inboxTips() = TestApp().use { app ->
        app.addAccountOne()
        runComposeUiTest {
            setContent { AppTheme { AppRoot(app.vm) } }
            onNodeWithText("סגירה").performClick()
            until { app.vm.dismissedTips.value.isNotEmpty() }
            onNodeWithText("אל תציג שוב").assertDoesNotExist()
            app.vm.resetTips()
            node("אל תציג שוב").performClick()
            until { app.store.current.settings.hiddenTips.isNotEmpty() }
            onNodeWithText("סגירה").assertDoesNotExist()
        }
    }

    /** Read on open and on arrival; sends (flash, failed then retried, scheduled then cancelled); search; delete. */
    @Test fun chatMessages() = TestApp().use { app ->
        app.addAccountOne()
        app.stub.arrive("0771234567", "0501111111", message = "הקוד שלך 4821")
        runBlocking { app.engine.syncAll() }
        val msgs = { app.store.current.messages }
        // The log is copied to a list inside app.stub.locked, so each check reads a snapshot while
        // sends may still append.
        val sent = { app.stub.locked { app.one.outLog.toList() } }
        runComposeUiTest {
            setContent { AppTheme { AppRoot(app.vm) } }
            // Opening the chat marks its messages read; a message synced while the chat is open
            // must end up read as well.
            node("050-111-1111").performClick()
            until { msgs().all { it.read } }
            app.stub.arrive("0771234567", "0501111111", message = "עוד הודעה")
            runBlocking { app.engine.syncAll() }
            until { msgs().size == 2 && msgs().all { it.read } }

            fun type(text: String) = onNode(hasSetTextAction()).performTextInput(text)
            // Whitespace-only text leaves the send button disabled.
            type("  ")
            onNodeWithContentDescription("שליחה").assertIsNotEnabled()
            onNode(hasSetTextAction()).performTextClearance()
            // With flash selected, the logged send must carry the flash flag and the bare peer
            // number.
            onNodeWithText("פלאש").performClick()
            type("בזק")
            onNodeWithContentDescription("שליחה").performClick()
            until { sent().any { it.message == "בזק" && it.flash && it.to == "0501111111" } }

            // A zero balance makes the send fail, and the message is stored with FAILED status.
            // Once the balance is restored, the retry sends the same body.
            app.stub.locked { app.one.setSmsBalance(0.0) }
            type("נכשלת")
            onNodeWithContentDescription("שליחה").performClick()
            until { msgs().any { it.body == "נכשלת" && it.status == SendStatus.FAILED } }
            app.stub.locked { app.one.setSmsBalance(50.0) }
            node("שליחה חוזרת").performClick()
            until { sent().any { it.message == "נכשלת" } }

            // Confirming the schedule dialog unchanged gives a future time. The message is stored
            // as SCHEDULED rather than sent, and cancelling removes it from the store.
            onNodeWithText("תזמון").performClick()
            onNodeWithText("אישור").performClick()
            type("אחר כך")
            onNodeWithContentDescription("שליחה").performClick()
            until { msgs().any { it.body == "אחר כך" && it.status == SendStatus.SCHEDULED && it.scheduledAt!! > System.currentTimeMillis() } }
            node("ביטול התזמון").performClick()
            until { msgs().none { it.body == "אחר כך" } }

            // In-chat search hides messages without the term; the code message's menu offers to
            // copy the digits from its body.
            onNodeWithContentDescription("חיפוש בשיחה").performClick()
            onNode(hasSetTextAction() and hasText("חיפוש בשיחה")).performTextInput("קוד")
            onNodeWithText("עוד הודעה").assertDoesNotExist()
            menu("הקוד שלך 4821", "העתקת הקוד 4821")
            onNodeWithContentDescription("סגירת החיפוש").performClick()
            // Closing the search shows the other message again, so it can be deleted from its own
            // menu.
            menu("עוד הודעה", "מחיקה")
            until { msgs().none { it.body == "עוד הודעה" } }
        }
    }

    /** Archive, allow, delete and block from the chat's top bar; the last two return to the inbox. */
    @Test fun chatHeader() = TestApp().use { app ->
        val acc = app.addAccountOne()
        app.stub.arrive("0771234567", "0501111111", message = "א")
        app.stub.arrive("0771234567", "0502222222", message = "ב")
        runBlocking { app.engine.syncAll() }
        val d = { app.store.current }
        runComposeUiTest {
            setContent { AppTheme { AppRoot(app.vm) } }
            // Archiving keeps the chat open, so the allow and delete actions act on the same
            // conversation. Delete, and later block, return the last stack entry to the inbox.
            node("050-111-1111").performClick()
            onNodeWithContentDescription("העברה לארכיון").performClick()
            until { d().meta.any { it.peer == "0501111111" && it.archived } }
            onNodeWithContentDescription("פעולות נוספות").performClick()
            onNodeWithText("אישור השולח").performClick()
            until { d().rules.any { it.value == "0501111111" && it.allow } }
            onNodeWithContentDescription("פעולות נוספות").performClick()
            onNodeWithText("מחיקת השיחה").performClick()
            until { d().messages.none { it.peer == "0501111111" } && app.vm.screen.value.last() == Screen.Inbox }
            node("050-222-2222").performClick()
            // Opening a row pushes a chat keyed by account id and bare peer number.
            assertEquals(Screen.Chat(acc, "0502222222"), app.vm.screen.value.last())
            onNodeWithContentDescription("פעולות נוספות").performClick()
            onNodeWithText("חסימת השולח").performClick()
            until { d().rules.any { it.value == "0502222222" && !it.allow } && app.vm.screen.value.last() == Screen.Inbox }
        }
    }

    /** A bad number is refused on the form; a good one is sent and its chat replaces the form. */
    @Test fun newMessage() = TestApp().use { app ->
        val acc = app.addAccountOne()
        runComposeUiTest {
            setContent { AppTheme { AppRoot(app.vm) } }
            // The label is matched in the unmerged tree because in the merged tree it may be
            // combined into its button's node.
            onNodeWithText("הודעה חדשה", useUnmergedTree = true).performClick()
            // The first text field takes the number, the second the body.
            val fields = onAllNodes(hasSetTextAction())
            fields[0].performTextInput("12")
            fields[1].performTextInput("שלום")
            onNodeWithText("שליחה").performClick()
            // A two-digit number is refused on the form with a validation message.
            onNodeWithText("מספר הטלפון אינו תקין").assertExists()
            fields[0].performTextClearance()
            fields[0].performTextInput("050-333-4444")
            onNodeWithText("שליחה").performClick()
            // A dashed number is sent as bare digits, and the chat replaces the form on the stack,
            // leaving the inbox followed by the chat.
            until { app.stub.locked { app.one.outLog.any { it.to == "0503334444" && it.message == "שלום" } } }
            assertEquals(listOf(Screen.Inbox, Screen.Chat(acc, "0503334444")), app.vm.screen.value)
        }
    }
}
