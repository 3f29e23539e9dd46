package com.fendaren.smsdesktop.data

import kotlinx.serialization.Serializable

/**
 * dedupeKey has no backing field, so kotlinx.serialization never writes it and equals ignores it;
 * it is recomputed from the fields on each read. Fields with defaults may be absent from decoded
 * input and take those defaults.
 */
@Serializable
data class SmsMessage(
    val id: Long = 0,
    val accountId: Long,
    val direction: Direction,
    val peer: String,               // contact number on the far side
    val ourNumber: String,          // which of our numbers this belongs to
    val body: String,
    val remoteDate: String?,        // the portal's server-side stamp, used to dedupe polling
    val timestamp: Long,            // display time, epoch millis
    val read: Boolean = true,
    val status: SendStatus = SendStatus.NONE,
    val statusDetail: String? = null, // the portal's error, or our own send failure
    val thread: String = "",         // optional conversation thread / group label
    val blocked: Boolean = false,    // sender is on the portal's block list
    val scheduledAt: Long? = null,   // portal-reported schedule time (epoch millis) for queued scheduled sends
    val billing: Double? = null,     // what a sent message cost
    val flash: Boolean = false,      // flash-SMS flag
) {
    /** Stable identity used for de-duplicating polled inbox rows. Null when the portal gave no stamp. */
    val dedupeKey: String?
        get() = remoteDate?.let { "$accountId|$direction|$peer|$ourNumber|$it|$body" }

    /** Sent from one of our accounts (never announced as new). */
    val fromMe: Boolean get() = direction == Direction.OUT
}
