/*
 * Unit checks of the pure filtering rules, with no store or UI involved. isFiltered's precedence
 * among allow rules, deny rules and whitelist-only mode is tested, and so is BlockRule.matches for
 * number, prefix and keyword rules, with and without extra words.
 */
package com.fendaren.smsdesktop

import com.fendaren.smsdesktop.data.BlockRule
import com.fendaren.smsdesktop.data.BlockType.KEYWORD
import com.fendaren.smsdesktop.data.BlockType.NUMBER
import com.fendaren.smsdesktop.data.BlockType.PREFIX
import com.fendaren.smsdesktop.data.MessageFilter.isFiltered
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class MessageFilterTest {
    private val peer = "0501234567"

    /**
     * The order proven here: an allow match beats both a deny match and whitelist-only. With no
     * allow match, whitelist-only filters everything; otherwise only a matching deny rule filters.
     */
    @Test fun precedence() {
        val deny = BlockRule(type = NUMBER, value = peer)
        val allow = BlockRule(type = KEYWORD, value = "אמא", allow = true)
        assertFalse(isFiltered(peer, "שלום", emptyList(), whitelistOnly = false))
        assertTrue(isFiltered(peer, "שלום", emptyList(), whitelistOnly = true), "whitelist-only denies by default")
        assertTrue(isFiltered(peer, "שלום", listOf(deny, allow), whitelistOnly = false))
        assertFalse(isFiltered(peer, "כאן אמא", listOf(deny, allow), whitelistOnly = false), "allow beats deny")
        assertFalse(isFiltered(peer, "כאן אמא", listOf(allow), whitelistOnly = true), "allow beats whitelist-only")
        assertFalse(isFiltered("0529999999", "שלום", listOf(deny), whitelistOnly = false))
    }

    @Test fun senderMatching() {
        // Dashes, spaces and a +972 or 972 country prefix are normalized away, so all four forms
        // equal the local number, while the nine-digit value below does not.
        listOf(peer, "050-123-4567", "+972 50-123-4567", " 972501234567 ").forEach {
            assertTrue(BlockRule(type = NUMBER, value = it).matches(peer, ""), it)
        }
        assertFalse(BlockRule(type = NUMBER, value = "050123456").matches(peer, ""))
        // Non-numeric senders are compared without regard to case.
        assertTrue(BlockRule(type = NUMBER, value = "bank").matches("BANK", ""), "text sender, any case")
        // Prefix values are normalized too, so 050-12 acts as the prefix 05012.
        assertTrue(BlockRule(type = PREFIX, value = "050-12").matches(peer, ""))
        assertFalse(BlockRule(type = PREFIX, value = "052").matches(peer, ""))
    }

    @Test fun keywordsAndExtraWords() {
        // Commas and Arabic commas both separate keywords. Pieces are trimmed and empty ones
        // dropped, giving three keywords. Matching is a case-insensitive substring test, so a
        // keyword inside a longer word still fires.
        val kw = BlockRule(type = KEYWORD, value = " Win ,פרס،, מבצע", alsoWords = "לא קשור")
        assertEquals(listOf("Win", "פרס", "מבצע"), kw.keywords())
        assertTrue(kw.matches(peer, "you WIN!"), "case-insensitive; alsoWords ignored on keyword rules")
        assertTrue(kw.matches(peer, "זכית בפרסים"))
        assertFalse(kw.matches(peer, "שלום"))
        assertFalse(BlockRule(type = KEYWORD, value = " ,، ").matches(peer, "כל דבר"), "blank keyword rule never fires")

        // On sender rules the extra words add an AND condition: the sender must match and the body
        // must contain one of the words, in any case.
        val withWords = BlockRule(type = PREFIX, value = "050", alsoWords = "קוד، Code")
        assertEquals(listOf("קוד", "Code"), withWords.extraKeywords())
        assertTrue(withWords.matches(peer, "your CODE is 1"))
        assertFalse(withWords.matches(peer, "שלום"), "extra words are an AND condition")
        assertFalse(withWords.matches("0521234567", "קוד"))
        assertTrue(BlockRule(type = NUMBER, value = peer, alsoWords = " ").matches(peer, "שלום"), "blank extra words: no condition")
    }
}
