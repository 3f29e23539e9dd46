/*
 * Exercises SyncEngine end to end against the in-process Yemot stub that TestApp starts. Each test
 * builds a fresh TestApp, acts through app.engine, and then checks both app.store.current and the
 * stub systems' own lists (outLog, incoming). Stub systems are changed directly (units,
 * unitsExpireDate, SMS balance, expired tokens) to steer the engine into each case. Every suspend
 * call is wrapped in runBlocking, so each step has finished before the next assertion reads the
 * store.
 */
package com.fendaren.smsdesktop

import com.fendaren.smsdesktop.data.BlockRule
import com.fendaren.smsdesktop.data.BlockType
import com.fendaren.smsdesktop.data.Direction
import com.fendaren.smsdesktop.data.SendStatus
import com.fendaren.smsdesktop.data.YemotApi
import com.fendaren.smsdesktop.data.conversations
import java.time.LocalDateTime
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Test

/** The account, sync and send jobs of SyncEngine against the Yemot stand-in. */
class SyncEngineTest {

    @Test
    fun addsAccountsByKeyAndByPasswordAndRefusesWrongOnes() = TestApp().use { app ->
        val e = assertFailsWith<YemotApi.ApiException> { runBlocking { app.engine.addAccount("x", "bad", null, null) } }
        assertEquals("מפתח ה-API שגוי, בוטל או שאינו תקף", e.message)
        // System two's password is "abcd", so the stub's Login refuses "nope".
        val p = assertFailsWith<YemotApi.ApiException> { runBlocking { app.engine.addAccount("x", null, "0779876543", "nope") } }
        assertEquals("מספר המערכת או הסיסמה שגויים", p.message)
        // Neither failed attempt may leave a half-made account behind.
        assertTrue(app.store.current.accounts.isEmpty())

        val byKey = runBlocking { app.engine.addAccount("משרד", "key-one", null, null) }
        // System one gets no mainNumber of its own in TestApp, so its main number is its system
        // number. The sender list is the stub's approvedNumbers: the main number first, then
        // otherApproved.
        assertEquals("0771234567", byKey.mainNumber)
        assertEquals(listOf("0771234567", "0521111111"), byKey.approvedSenderList)
        // smsUnits follows the stub's smsBalance (50.0), not its call units (the default 100.0).
        assertEquals(50.0, byKey.smsUnits)
        assertTrue(byKey.allowTextSender)

        // "2020-01-01" fails the 19-character time parse, so the stub reads it as that day at
        // 23:59:59. Now is after that, so GetCustomerData reports expiredUnits true.
        app.two.unitsExpireDate = "2020-01-01"
        // The dashes are accepted because the stub's Login compares numbers only after
        // normalizeNumber strips them.
        val byPassword = runBlocking { app.engine.addAccount("בית", null, "077-987-6543", "abcd") }
        // System two has an smsLockedId, which is what makes the account senderLocked.
        assertTrue(byPassword.usesPassword && byPassword.senderLocked)
        assertTrue(byPassword.unitsExpired)
        val stored = app.store.current.accounts.single { it.id == byPassword.id }
        // Secrets are stored sealed, never as given.
        assertNotEquals(byPassword.sessionToken, stored.sessionToken)
        assertNotEquals("abcd", stored.password)
    }

    @Test
    fun editsAndDeletesAnAccount() = TestApp().use { app ->
        val id = app.addAccountOne()
        // A null destination makes the stub file the message under the system's main number.
        app.stub.arrive("0771234567", "0501234567", null, "שלום")
        runBlocking { app.engine.syncAll() }
        assertFailsWith<YemotApi.ApiException> {
            // System one's password is "1234", so this edit is refused and must leave the account
            // unchanged.
            runBlocking { app.engine.updateCredentials(id, "חדש", null, "0771234567", "wrong") }
        }
        runBlocking { app.engine.updateCredentials(id, "חדש", null, "0771234567", "1234") }
        val edited = app.store.current.accounts.single()
        assertEquals("חדש", edited.name)
        assertTrue(edited.usesPassword)
        assertEquals(1, app.store.current.messages.size) // editing keeps the messages

        app.engine.deleteAccount(id)
        // Deleting the account also removes every message it owned.
        assertTrue(app.store.current.accounts.isEmpty() && app.store.current.messages.isEmpty())
    }

    @Test
    fun balanceSendersAndSplitByNumber() = TestApp().use { app ->
        val id = app.addAccountOne()
        // Only the stub's figure changes here, so the stored value can match it only after
        // refreshBalance reads it back.
        app.one.units = 42.5
        runBlocking { app.engine.refreshBalance(id) }
        assertEquals(42.5, app.store.current.accounts.single().units)

        // setSender returns null on success and error text otherwise. The dashed number normalizes
        // to 0521111111, which is in system one's otherApproved list.
        assertNull(runBlocking { app.engine.setSender(id, "052-111-1111") })
        assertEquals("0521111111", app.store.current.accounts.single().senderId)
        assertNull(runBlocking { app.engine.setSender(id, "Shop") }) // text senders are allowed here
        assertEquals("זיהוי השולח אינו מאושר במערכת לשליחת SMS", runBlocking { app.engine.setSender(id, "0530000000") })
        assertEquals("Shop", app.store.current.accounts.single().senderId)
        assertEquals(listOf("0771234567", "0521111111"), runBlocking { app.engine.refreshSenders(id) }!!.approvedSenderList)

        // The same peer writes to two of the system's numbers. Without splitting, both messages
        // fall into one conversation.
        app.stub.arrive("0771234567", "0501234567", "0771234567", "לראשי")
        app.stub.arrive("0771234567", "0501234567", "0521111111", "לשני")
        runBlocking { app.engine.syncAll() }
        assertEquals(1, app.store.current.conversations().size)
        app.engine.setSplitByNumber(id, true)
        // With splitting on, each destination number becomes its own thread.
        assertEquals(setOf("0771234567", "0521111111"), app.store.current.conversations().map { it.thread }.toSet())
        // A reply in a split thread goes out from that thread's number.
        runBlocking { app.engine.send(id, "0501234567", "0521111111", "תשובה") }
        assertEquals("0521111111", app.one.outLog.last().callerId)
    }

    @Test
    fun syncsIncomingWithoutDuplicatesAndAnnouncesOnlyNewOnes() = TestApp().use { app ->
        app.stub.arrive("0771234567", "0501111111", null, "ישנה", LocalDateTime.now(YemotApi.ISRAEL).minusDays(20))
        val id = app.addAccountOne()
        // Added before any sync, so the rule applies to the message arriving from 0509999999
        // below.
        app.engine.addRule(BlockRule(type = BlockType.NUMBER, value = "0509999999"))
        val announced = mutableListOf<String>()
        runBlocking {
            // UNDISPATCHED subscribes the collector before the first sync runs, so no notification
            // can slip past it.
            val listener = launch(start = CoroutineStart.UNDISPATCHED) {
                app.engine.notifications.collect { announced += it.body }
            }
            // The first sync reaches 30 days back and announces nothing.
            assertEquals(1, app.engine.syncAll().newIncoming)
            app.stub.arrive("0771234567", "+972-50-222-2222", null, "חדשה")
            app.stub.arrive("0771234567", "0509999999", null, "חסומה")
            // Two messages arrived, but only one counts: the blocked one is stored yet not counted
            // as new.
            assertEquals(1, app.engine.syncAll().newIncoming)
            assertEquals(0, app.engine.syncAll().newIncoming) // overlapping window, nothing new
            // Gives the collector time to receive anything already emitted before it is cancelled.
            delay(200)
            listener.cancel()
        }
        val messages = app.store.current.messages
        // The three are the 20-day-old message, the new one and the blocked one. A blocked message
        // is kept and flagged, not dropped.
        assertEquals(3, messages.size)
        assertTrue(messages.single { it.peer == "0509999999" }.blocked)
        assertTrue(messages.single { it.peer == "0502222222" }.let { !it.read && !it.blocked && it.accountId == id })
        assertEquals(listOf("חדשה"), announced)
    }

    @Test
    fun pollsOnItsOwn() = TestApp().use { app ->
        app.addAccountOne()
        // A one-second interval lets the background loop pick up the arrival well within await's
        // 10 s limit.
        app.store.update { it.copy(settings = it.settings.copy(pollSeconds = 1)) }
        app.engine.startPolling()
        app.stub.arrive("0771234567", "0501234567", null, "הגיעה")
        app.await { app.store.current.messages.any { it.body == "הגיעה" } }
    }

    @Test
    fun sendsFlashSchedulesCancelsRetriesAndTracksDelivery() = TestApp().use { app ->
        val id = app.addAccountOne()
        // The empty third argument means no thread number, so the stub's default sender is used.
        // flash = true must reach the stub as sendFlashMessage.
        val sent = runBlocking { app.engine.send(id, "050-123-4567", "", "היי", flash = true) }!!
        assertEquals(SendStatus.SENT, sent.status)
        assertTrue(app.one.outLog.single().flash)

        // The stub accepts the send but, since "123" is not an Israeli number, logs it with an
        // UNDELIV report.
        runBlocking { app.engine.send(id, "123", "", "לשום מקום") }
        // Sent outside the app (e.g. from the Yemot site).
        runBlocking { YemotApi.sendSms("key-one", null, "0507654321", "מבחוץ") }
        // includeOutgoing reads the stub's out log, whose DELIVRD and UNDELIV reports become the
        // statuses checked below.
        runBlocking { app.engine.syncAll(includeOutgoing = true) }
        val out = app.store.current.messages
        assertEquals(SendStatus.DELIVERED, out.single { it.body == "היי" }.status)
        assertEquals("ההודעה לא נמסרה ליעד", out.single { it.peer == "123" }.statusDetail)
        assertEquals(Direction.OUT, out.single { it.body == "מבחוץ" }.direction)

        // One minute ahead, so nothing may go out before the cancel.
        val later = System.currentTimeMillis() + 60_000
        val scheduled = runBlocking { app.engine.send(id, "0501234567", "", "אחר כך", scheduledAt = later) }!!
        assertEquals(SendStatus.SCHEDULED, scheduled.status)
        // Cancelling removes the message entirely rather than marking it.
        app.engine.cancelScheduled(scheduled.id)
        assertTrue(app.store.current.messages.none { it.id == scheduled.id })
        // Due 300 ms from now. After the 400 ms sleep, a sync without outgoing must still send it.
        val due = runBlocking { app.engine.send(id, "0501234567", "", "בזמן", scheduledAt = System.currentTimeMillis() + 300) }!!
        Thread.sleep(400)
        runBlocking { app.engine.syncAll(includeOutgoing = false) }
        assertEquals(SendStatus.SENT, app.store.current.messages.single { it.id == due.id }.status)
        assertEquals("בזמן", app.one.outLog.last().message)

        // At a balance of 0, a one-part message costs 1.0 and the stub refuses it for lack of
        // units.
        app.one.setSmsBalance(0.0)
        val failed = runBlocking { app.engine.send(id, "0501234567", "", "אין כסף") }!!
        assertEquals(SendStatus.FAILED, failed.status)
        assertEquals("אין מספיק יחידות במערכת לביצוע הפעולה", failed.statusDetail)
        app.one.setSmsBalance(10.0)
        // Retry resends the same stored message, which succeeds once the balance is restored.
        assertEquals(SendStatus.SENT, runBlocking { app.engine.retry(failed.id) }!!.status)
    }

    @Test
    fun logsInAgainOnceWhenTheTokenExpires() = TestApp().use { app ->
        val id = runBlocking { app.engine.addAccount("בית", null, "0779876543", "abcd") }.id
        val before = app.store.current.accounts.single().sessionToken
        // Sets every issued token's expiry to 0, so the next authorized call gets "session token
        // has expired".
        app.stub.expireTokens()
        app.stub.arrive("0779876543", "0501234567", null, "אחרי פקיעה")
        // No errors means the engine logged in again by itself and repeated the call. The changed
        // token on the next line shows the new login.
        assertTrue(runBlocking { app.engine.syncAll() }.errors.isEmpty())
        assertNotEquals(before, app.store.current.accounts.single { it.id == id }.sessionToken)
        assertEquals("אחרי פקיעה", app.store.current.messages.single().body)
    }
}
