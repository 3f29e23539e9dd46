package com.fendaren.smsdesktop.ui

import com.fendaren.smsdesktop.data.SmsMessage

/**
 * פריט ברשימת הצ'אט: תווית יום, או בועת הודעה.
 */
internal sealed interface ChatItem {
    val key: String

    data class Day(val label: String, override val key: String) : ChatItem

    data class Bubble(val message: SmsMessage) : ChatItem {
        /**
         * Prefixed with "m" plus the message id, so message id 42 gets the key "m42".
         */
        override val key: String get() = "m${message.id}"
    }
}
