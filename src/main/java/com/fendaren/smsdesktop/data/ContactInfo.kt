/*
 * Pairs a contact name with a photo URI string that may be null.
 */
package com.fendaren.smsdesktop.data

data class ContactInfo(val name: String, val photoUri: String?)
