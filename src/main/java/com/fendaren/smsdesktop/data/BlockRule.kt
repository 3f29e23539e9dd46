package com.fendaren.smsdesktop.data

import kotlinx.serialization.Serializable

/** One blocking rule. [matches] tells whether a message hits this rule. */
@Serializable
data class BlockRule(
    val id: Long = 0,
    val type: BlockType,
    val value: String,
    val allow: Boolean = false,
    // Optional second condition (number/prefix rules only): the rule fires only when
    // the message ALSO contains one of these words. null/blank = no second condition.
    val alsoWords: String? = null,
) {
    /** @param peer normalized sender number; @param body raw message body. */
    fun matches(peer: String, body: String): Boolean {
        val base = when (type) {
            // Matches on the normalized number or on the trimmed raw text, compared ignoring case.
            BlockType.NUMBER ->
                normalizePhone(value) == peer || value.trim().equals(peer, ignoreCase = true)
            BlockType.PREFIX ->
                peer.startsWith(normalizePhone(value)) || peer.startsWith(value.trim(), ignoreCase = true)
            BlockType.KEYWORD -> containsAny(body, value)
        }
        // Optional AND-condition for sender-based rules; keyword rules never use it.
        val second = alsoWords.isNullOrBlank() || type == BlockType.KEYWORD ||
            containsAny(body, alsoWords)
        // The rule fires only when the base test and any second condition both pass.
        return base && second
    }

    /** Individual keywords for [BlockType.KEYWORD] rules, split on ',' or Arabic '،'. */
    fun keywords(): List<String> = words(value)

    /** The comma-separated second-condition words as a list. */
    fun extraKeywords(): List<String> = words(alsoWords ?: "")

    private companion object {
        // Blank pieces are dropped, e.g. "a, ،b ," gives [a, b].
        fun words(text: String): List<String> =
            text.split(',', '،').map { it.trim() }.filter { it.isNotEmpty() }

        // Substring match ignoring case; an empty word list gives false, so a blank keyword rule
        // never fires.
        fun containsAny(body: String, list: String): Boolean =
            words(list).any { body.contains(it, ignoreCase = true) }
    }
}
