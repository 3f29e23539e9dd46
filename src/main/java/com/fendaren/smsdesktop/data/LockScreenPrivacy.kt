package com.fendaren.smsdesktop.data

/**
 * How much of a message a notification may reveal.
 */
enum class LockScreenPrivacy {
    /**
     * Constants run from most to least revealing.
     */
    FULL,
    SENDER_ONLY,
    HIDDEN,
}
