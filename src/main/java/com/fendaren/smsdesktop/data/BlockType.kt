/*
 * Rule kinds: NUMBER and PREFIX test the sender, KEYWORD tests message text.
 */
package com.fendaren.smsdesktop.data

import kotlinx.serialization.Serializable

@Serializable
enum class BlockType { NUMBER, PREFIX, KEYWORD }
