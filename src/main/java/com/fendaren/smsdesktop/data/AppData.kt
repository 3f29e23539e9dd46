/*
 * Bundles accounts, messages, conversation meta, block rules, settings and a counter starting at 1
 * into one serializable value.
 */
package com.fendaren.smsdesktop.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so input that lacks a field still decodes.
 */
@Serializable
data class AppData(
    val accounts: List<YemotAccount> = emptyList(),
    val messages: List<SmsMessage> = emptyList(),
    val meta: List<ConversationMeta> = emptyList(),
    val rules: List<BlockRule> = emptyList(),
    val settings: Settings = Settings(),
    val nextId: Long = 1,
)
