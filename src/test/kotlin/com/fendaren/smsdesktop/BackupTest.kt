package com.fendaren.smsdesktop

import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Test

/** Settings' backup export and import, through the view model as its buttons call it. */
class BackupTest {
    @Test
    fun exportsAndRestoresWithoutDuplicates() = TestApp().use { app ->
        val id = app.addAccountOne()
        app.engine.setSplitByNumber(id, true)
        app.stub.arrive("0771234567", "0501234567", "0521111111", "לשני")
        runBlocking { app.engine.syncAll() }
        val said = mutableListOf<String>()
        app.vm.scope.launch { app.vm.snackbar.collect { said += it } }
        val file = File(app.dir, "backup.json")
        app.vm.exportBackup(file)
        app.await { file.length() > 0 }

        app.engine.deleteConversation(id, "0501234567", "0521111111")
        app.vm.importBackup(file)
        app.await { app.store.current.messages.isNotEmpty() }
        val restored = app.store.current.messages.single()
        // A split account gets the message back in its number's thread, read.
        assertEquals("0521111111", restored.thread)
        assertTrue(restored.read)

        app.vm.importBackup(file)
        app.await { "שוחזרו 0 הודעות" in said }
        assertEquals(1, app.store.current.messages.size)
    }
}
