package com.fendaren.smsdesktop.data

import kotlinx.serialization.Serializable

/** Outbound delivery state of a message. */
@Serializable
enum class SendStatus { NONE, SCHEDULED, SENDING, SENT, DELIVERED, FAILED }
