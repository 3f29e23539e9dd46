/*
 * Two-valued direction, IN or OUT, marked serializable so kotlinx.serialization can encode it.
 */
package com.fendaren.smsdesktop.data

import kotlinx.serialization.Serializable

@Serializable
enum class Direction { IN, OUT }
