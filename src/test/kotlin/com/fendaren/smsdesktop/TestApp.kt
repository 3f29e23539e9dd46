package com.fendaren.smsdesktop

import com.fendaren.smsdesktop.data.Store
import com.fendaren.smsdesktop.sync.SyncEngine
import com.fendaren.smsdesktop.ui.AppViewModel
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import yemotstub.StubSystem
import yemotstub.YemotStub

/**
 * Test harness: the app's own Store, SyncEngine and AppViewModel, joined as Main.kt joins them,
 * against the Yemot stand-in (stubs/) started in-process on a free port.
 * System one (0771234567 / 1234, key "key-one") allows text senders and has a second approved
 * number; system two (0779876543 / abcd, key "key-two") is locked to its own number.
 */
class TestApp : AutoCloseable {
    val one = StubSystem("0771234567", "1234", "key-one", otherApproved = listOf("0521111111"), allowText = true, smsBalance = 50.0)
    val two = StubSystem("0779876543", "abcd", "key-two", smsLockedId = "0779876543", smsBalance = 5.0)
    val stub = YemotStub(listOf(one, two)).start().also { System.setProperty("yemot.baseUrl", it.baseUrl) }
    val dir: File = Files.createTempDirectory("sms-test").toFile()
    val store = Store(File(dir, "data.json"))
    val engine = SyncEngine(store)
    val vm by lazy { AppViewModel(store, engine) }

    /** Adds system one by its API key, as the account form does, and returns its id. */
    fun addAccountOne(name: String = "משרד"): Long = runBlocking { engine.addAccount(name, "key-one", null, null).id }

    /** Waits (up to 10 s) until [check] holds, for work the view model launches. */
    fun await(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            Thread.sleep(20)
        }
    }

    override fun close() {
        stub.stop()
        dir.deleteRecursively()
    }
}
