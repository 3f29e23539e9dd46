/*
 * Drives the settings screen through AppRoot and checks the store after each action, in one test
 * by reading data.json back through a new Store. settingsOf navigates to settings before
 * composing, so the first frame is that screen. scrollTo brings lower rows into view before they
 * are clicked. The last test uses no UI: it calls updateSettings directly to check that the
 * debounced save recovers after a failed write.
 */
package com.fendaren.smsdesktop

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.fendaren.smsdesktop.data.Settings
import com.fendaren.smsdesktop.data.Store
import com.fendaren.smsdesktop.ui.AppRoot
import com.fendaren.smsdesktop.ui.AppTheme
import com.fendaren.smsdesktop.ui.Screen
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class SettingsUiTest {
    private fun settingsOf(app: TestApp, test: ComposeUiTest.() -> Unit) = runComposeUiTest {
        app.vm.navigate(Screen.Settings)
        setContent { AppTheme { AppRoot(app.vm) } }
        test()
    }

    /**
     * onNode requires exactly one node with a scroll-to-node action, so the screen must hold a
     * single scrollable list.
     */
    private fun ComposeUiTest.scrollTo(text: String) =
        onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))

    /** A second account by number and password, then renamed from its current values, then deleted. */
    @Test fun addEditDeleteAccount() = TestApp().use { app ->
        app.addAccountOne()
        settingsOf(app) {
            onNodeWithText("הוספת חשבון נוסף").performClick()
            onNodeWithText("שם החשבון").performTextInput("שתיים")
            // This choice reveals the number and password fields typed next; the saved account
            // takes the typed number as its sender id.
            onNodeWithText("מספר מערכת וסיסמה").performClick()
            onNodeWithText("מספר המערכת").performTextInput("0779876543")
            onNodeWithText("סיסמה").performTextInput("abcd")
            onNodeWithText("שמירה").performClick()
            waitUntil(timeoutMillis = 5_000) { app.store.current.accounts.size == 2 }
            assertEquals("0779876543", app.store.current.accounts[1].senderId)
            // Edit and delete buttons come one per account, so index 1 is the second account; the
            // wait covers the list recomposing after the save.
            waitUntil(timeoutMillis = 5_000) { onAllNodesWithContentDescription("עריכה").fetchSemanticsNodes().size == 2 }
            onAllNodesWithContentDescription("עריכה")[1].performClick()
            // The edit form starts from the account's current values, so the field holding the old
            // name is found by that text and replaced.
            onNode(hasText("שתיים") and hasSetTextAction()).performTextReplacement("מחסן")
            onNodeWithText("שמירה").performClick()
            waitUntil(timeoutMillis = 5_000) { app.store.current.accounts[1].name == "מחסן" }
            waitUntil(timeoutMillis = 5_000) { onAllNodesWithContentDescription("מחיקה").fetchSemanticsNodes().size == 2 }
            onAllNodesWithContentDescription("מחיקה")[1].performClick()
            // Delete asks for confirmation; the icon is matched by content description and the
            // dialog's button by text.
            onNodeWithText("מחיקה").performClick()
            waitUntil(timeoutMillis = 5_000) { app.store.current.accounts.map { it.name } == listOf("משרד") }
        }
    }

    /** Sender from the approved list and by name, refreshed senders, split by number, balances. */
    @Test fun accountActions() = TestApp().use { app ->
        app.addAccountOne()
        // Kept before the refresh so the last wait can tell that a new balance check ran.
        val checkedAt = app.store.current.accounts[0].balanceCheckedAt
        settingsOf(app) {
            // Picking a listed number sets senderId to its bare digits, and the name typed next
            // then replaces it.
            onNodeWithText("שולח: 077-123-4567").performClick()
            onNodeWithText("052-111-1111").performClick()
            waitUntil(timeoutMillis = 5_000) { app.store.current.accounts[0].senderId == "0521111111" }
            onNodeWithText("או שם שולח באותיות").performTextInput("Shop")
            onNodeWithText("קביעה").performClick()
            waitUntil(timeoutMillis = 5_000) { app.store.current.accounts[0].senderId == "Shop" }
            onNodeWithContentDescription("ריענון זיהויים").performClick()
            // The refresh's only checked result is the confirmation message shown on screen.
            waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("רשימת הזיהויים עודכנה").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("הפרדה לפי מספר שולח").performClick()
            waitUntil(timeoutMillis = 5_000) { app.store.current.accounts[0].splitByNumber }
            onNodeWithText("ריענון יתרות").performClick()
            waitUntil(timeoutMillis = 5_000) { app.store.current.accounts[0].balanceCheckedAt != checkedAt }
        }
    }

    /** Polling, notifications, popups, startup and reset tips, all read back after a restart. */
    @Test fun appSettingsKept() = TestApp().use { app ->
        app.addAccountOne()
        // A tip hidden for good before the screen opens gives the reset button something to clear,
        // so the expected Settings keeps the default hiddenTips.
        app.vm.hideTipForever("tip")
        settingsOf(app) {
            onNodeWithText("2 שנ׳").performClick()
            // Each switch is clicked once from its starting state, and the expected Settings below
            // has all of them off.
            listOf("התראת Windows", "חלון קופץ", "צליל", "הפעלה עם Windows", "להתחיל ממוזער",
                "סגירת החלון ממשיכה ברקע").forEach { scrollTo(it); onNodeWithText(it).performClick() }
            scrollTo("החלון הקופץ נסגר אחרי")
            // onLast picks the popup duration, the last of the nodes carrying that seconds label.
            onAllNodesWithText("5 שנ׳").onLast().performClick()
            scrollTo("הצגה מחדש של הודעות שהוסתרו")
            onNodeWithText("הצגה מחדש של הודעות שהוסתרו").performClick()
            waitForIdle()
        }
        // flush writes the debounced save to disk before a fresh Store reads the file, so the
        // assertion sees what a restart would load.
        app.store.flush()
        val expected = Settings(pollSeconds = 2, popupEnabled = false, popupSeconds = 5, popupSound = false,
            windowsNotification = false, startWithWindows = false, startMinimized = false, closeToTray = false)
        assertEquals(expected, Store(File(app.dir, "data.json")).current.settings)
    }

    /** A debounced write that fails (a folder stands where the temp file goes) does not stop later saves. */
    @Test fun savingGoesOnAfterFailedWrite() = TestApp().use { app ->
        val blocker = File(app.dir, "data.json.tmp").apply { mkdirs() }
        app.vm.updateSettings { it.copy(pollSeconds = 2) }
        // The pause lets the debounced first save run and fail while the directory is still there.
        Thread.sleep(1_000)
        blocker.delete()
        app.vm.updateSettings { it.copy(pollSeconds = 5) }
        // The second save must still be written, and the file holds its value rather than the
        // first one.
        app.await { File(app.dir, "data.json").exists() }
        assertEquals(5, Store(File(app.dir, "data.json")).current.settings.pollSeconds)
    }
}
