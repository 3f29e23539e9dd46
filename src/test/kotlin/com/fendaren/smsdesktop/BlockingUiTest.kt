/*
 * Drives the blocking screen through AppRoot against six stored messages and checks three things
 * as rules and switches change: the view model's blocked bodies, its inbox peers and the store.
 * Each test goes through screen, which adds one account, lets a sync store the arrivals, adds an
 * optional starting rule and only then composes on the blocking screen. blocked and inbox read the
 * view model's flows, which update off the test thread, so every check waits through await instead
 * of asserting at once.
 */
package com.fendaren.smsdesktop

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.fendaren.smsdesktop.data.BlockRule
import com.fendaren.smsdesktop.data.BlockType
import com.fendaren.smsdesktop.ui.AppTheme
import com.fendaren.smsdesktop.ui.AppRoot
import com.fendaren.smsdesktop.ui.Screen
import com.fendaren.smsdesktop.ui.formatPhone
import kotlin.test.Test
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class BlockingUiTest {
    /**
     * Six arrivals from five senders, because the last number sends two messages. The inbox
     * therefore holds at most five peers, while the blocked list can hold six bodies, which is why
     * one test compares the blocked count with all.size.
     */
    private val all = listOf("0501111111" to "שלום", "0522222222" to "בוקר טוב", "0533333333" to "מבצע חם",
        "0544444444" to "זכית בפרס", "0555555555" to "קוד תזכורת", "0555555555" to "מה נשמע")

    /** Messages from several senders, stored by a sync; [rule] is in place before the screen opens. */
    private fun screen(rule: BlockRule?, test: ComposeUiTest.(TestApp) -> Unit) = TestApp().use { app ->
        app.addAccountOne()
        all.forEach { (from, text) -> app.stub.arrive("0771234567", from, "0771234567", text) }
        runBlocking { app.engine.syncAll() }
        // The rule is added after the sync has stored the messages, so a test that expects
        // everything blocked also shows that existing messages are re-checked against a new rule.
        rule?.let(app.engine::addRule)
        runComposeUiTest {
            // Navigating before setContent makes the first frame show the blocking screen; the
            // back test later finds only the inbox left on the stack.
            app.vm.navigate(Screen.Blocking)
            setContent { AppTheme { AppRoot(app.vm) } }
            test(app)
        }
    }

    private fun ComposeUiTest.await(check: () -> Boolean) = waitUntil(timeoutMillis = 5_000, condition = check)
    private fun TestApp.blocked() = vm.blockedMessages.value.map { it.body }.toSet()
    private fun TestApp.inbox() = vm.conversations.value.map { it.peer }.toSet()

    @Test fun addedRulesMoveMessages() = screen(null) { app ->
        fun add(type: String, field: String, value: String, blocked: String, also: String = "", allow: Boolean = false) {
            onNodeWithText(type).performClick()
            onNodeWithText(if (allow) "היתר" else "חסימה").performClick()
            onNodeWithText(field).performTextInput(value)
            if (also.isNotEmpty()) onNodeWithText("רק אם ההודעה מכילה גם (לא חובה)").performTextInput(also)
            onNodeWithText("הוספה").performClick()
            await { app.blocked() == blocked.split("|").toSet() }
        }
        add("מספר", "מספר השולח", "050-111-1111", "שלום")
        add("קידומת", "תחילת המספר", "053", "שלום|מבצע חם")
        // The value holds two words joined by an Arabic comma, which keywords() splits on, as
        // MessageFilterTest shows; the expected set grows by one body.
        add("מילות מפתח", "מילים בתוכן", "ברכות، פרס", "שלום|מבצע חם|זכית בפרס")
        // The +972 form still matches the local number. The extra words limit the rule to that
        // sender's message containing them, so one of its two messages is blocked and the other
        // stays in the inbox.
        add("מספר", "מספר השולח", "+972555555555", "שלום|מבצע חם|זכית בפרס|קוד תזכורת", also = "קוד")
        // An allow rule for a sender already caught by the prefix rule wins over it, so that
        // sender's body leaves the blocked set.
        add("מספר", "מספר השולח", "0533333333", "שלום|זכית בפרס|קוד תזכורת", allow = true)
        // Inbox peers are the never-blocked sender, the re-allowed one and the sender whose second
        // message escaped the extra-words rule.
        await { app.inbox() == setOf("0522222222", "0533333333", "0555555555") }
    }

    /**
     * The only rule allows prefix 053, so whitelist-only leaves one inbox peer. Removing that rule
     * blocks all six messages, and switching the mode off with no rules left empties the blocked
     * list.
     */
    @Test fun whitelistOnlyRemoveRuleAndBack() = screen(BlockRule(type = BlockType.PREFIX, value = "053", allow = true)) { app ->
        onNodeWithText("רק מהרשימה הלבנה").performClick()
        await { app.store.current.settings.whitelistOnly && app.inbox() == setOf("0533333333") }
        onNodeWithContentDescription("הסרת הכלל").performClick()
        await { app.inbox().isEmpty() && app.blocked().size == all.size }
        onNodeWithText("רק מהרשימה הלבנה").performClick()
        await { app.blocked().isEmpty() }
        onNodeWithContentDescription("חזרה").performClick()
        await { app.vm.screen.value == listOf(Screen.Inbox) }
    }

    /**
     * Prefix 05 blocks every message. The list is scrolled to the first blocked peer's formatted
     * number before an allow button is pressed, since rows outside the viewport may not be in the
     * tree.
     */
    @Test fun allowSenderThenClearBlocked() = screen(BlockRule(type = BlockType.PREFIX, value = "05")) { app ->
        await { app.blocked().size == all.size }
        val peer = app.vm.blockedMessages.value.first().peer
        onNode(hasScrollAction()).performScrollToNode(hasText(formatPhone(peer)))
        onAllNodesWithText("היתר לשולח")[0].performClick()
        // Allowing adds an allow rule holding the bare peer number and brings that sender back to
        // the inbox.
        await { app.inbox() == setOf(peer) && app.store.current.rules.any { it.allow && it.value == peer } }
        // Clearing needs a confirming second click; afterwards only the allowed sender's unblocked
        // messages remain.
        onNodeWithText("ניקוי הכל").performClick()
        onNodeWithText("מחיקה").performClick()
        await { app.store.current.messages.all { it.peer == peer && !it.blocked } }
    }
}
