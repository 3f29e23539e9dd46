/*
 * Drives the Compose UI from AppRoot with TestApp's view model to add the first account from the
 * welcome screen. It tries three times: with no key, with a wrong key, then with key-one, checking
 * the store after each try. Store writes happen in work the view model launches, so the test waits
 * with waitUntil rather than asserting at once.
 */
package com.fendaren.smsdesktop

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.fendaren.smsdesktop.ui.AppRoot
import com.fendaren.smsdesktop.ui.AppTheme
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class WelcomeUiTest {
    /** The first account, added from the welcome screen: empty and wrong keys store nothing. */
    @Test fun addsFirstAccount() = TestApp().use { app ->
        runComposeUiTest {
            setContent { AppTheme { AppRoot(app.vm) } }
            onNodeWithText("ברוכים הבאים ל-SMS ימות").assertExists() // WelcomeScreenLambdas.heading
            onNodeWithText("הוספת חשבון").performClick() // WelcomeScreenLambdas.addAccountButton
            onNodeWithText("שם החשבון").performTextInput("משרד")
            onNodeWithText("שמירה").performClick()
            onNodeWithText("יש להזין מפתח API").assertExists()
            // Matched by label together with a settable text action, so the node is the editable
            // field itself. It is kept for the replacement later.
            val key = onNode(hasText("מפתח API") and hasSetTextAction())
            key.performTextInput("bad")
            onNodeWithText("שמירה").performClick()
            waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("מפתח ה-API שגוי, בוטל או שאינו תקף").fetchSemanticsNodes().isNotEmpty() }
            // A refused key must store nothing.
            assertEquals(0, app.store.current.accounts.size)
            // Replacement clears "bad" rather than appending to it.
            key.performTextReplacement("key-one")
            onNodeWithText("שמירה").performClick()
            waitUntil(timeoutMillis = 5_000) { app.store.current.accounts.size == 1 }
            assertEquals("0771234567", app.store.current.accounts[0].mainNumber)
            // The welcome heading goes away once the first account exists.
            waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("ברוכים הבאים ל-SMS ימות").fetchSemanticsNodes().isEmpty() }
        }
    }
}
