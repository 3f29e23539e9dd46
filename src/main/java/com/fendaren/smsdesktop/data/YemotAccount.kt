/*
 * A serializable account record holding credentials, sender settings, and the latest sync and
 * balance state, with three computed properties that derive values from those fields.
 */
package com.fendaren.smsdesktop.data

import kotlinx.serialization.Serializable

@Serializable
data class YemotAccount(
    val id: Long = 0,
    val name: String,
    val apiKey: String,
    val username: String? = null,
    val password: String? = null,
    val sessionToken: String? = null,
    val mainNumber: String? = null,
    val senderId: String? = null,
    val approvedSenders: String = "",
    val senderLocked: Boolean = false,
    val allowTextSender: Boolean = false,
    val splitByNumber: Boolean = false,
    val lastReceiveDate: String? = null,
    val lastSyncAt: Long? = null,
    val lastError: String? = null,
    val units: Double? = null,
    val unitsExpireDate: String? = null,
    val unitsExpired: Boolean = false,
    val smsUnits: Double? = null,
    val balanceCheckedAt: Long? = null,
) {
    /**
     * A blank or null senderId falls back to mainNumber, which may itself be null; e.g. senderId "
     * " yields mainNumber.
     */
    val effectiveSender: String? get() = senderId?.takeIf(String::isNotBlank) ?: mainNumber
    /**
     * Empty pieces are dropped but entries are not trimmed: "a,,b" gives [a, b], "a, b" gives [a,
     * " b"], and "" gives an empty list.
     */
    val approvedSenderList: List<String> get() = approvedSenders.split(',').filter(String::isNotBlank)
    /**
     * An apiKey takes precedence, so this is true only when apiKey is blank and username is
     * non-blank.
     */
    val usesPassword: Boolean get() = apiKey.isBlank() && !username.isNullOrBlank()
}
