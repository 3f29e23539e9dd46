/*
 * Swaps the arguments to compareValues so larger timestamps sort first. Equal timestamps compare
 * as zero.
 */
package com.fendaren.smsdesktop.ui

import com.fendaren.smsdesktop.data.SmsMessage

/** Newest first */
internal class TimestampDescendingComparator : Comparator<SmsMessage> {
    override fun compare(a: SmsMessage, b: SmsMessage): Int = compareValues(b.timestamp, a.timestamp)
}
