/*
 * Pairs a name with a number; data-class equality compares both fields.
 */
package com.fendaren.smsdesktop.data

data class ContactHit(val name: String, val number: String)
