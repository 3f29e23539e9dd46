package com.fendaren.smsdesktop.data

/**
 * Local block/allow engine. Evaluates a received message against [BlockRule]s.
 */
object MessageFilter {

    /**
     * Returns true when the message should be filtered.
     *
     * Precedence:
     *  - if any allow-rule matches → deliver (an allow rule always wins).
     *  - else if [whitelistOnly] (default-deny) → filtered.
     *  - else if any deny-rule matches → filtered.
     *  - else deliver.
     */
    fun isFiltered(
        peer: String,
        body: String,
        rules: List<BlockRule>,
        whitelistOnly: Boolean,
    ): Boolean {
        // Allow rules are checked first, so they override both default-deny and any matching deny
        // rule.
        val allowed = rules.any { it.allow && it.matches(peer, body) }
        if (allowed) return false
        // With no rules, whitelistOnly filters everything; otherwise nothing is filtered.
        if (whitelistOnly) return true
        return rules.any { !it.allow && it.matches(peer, body) }
    }
}
