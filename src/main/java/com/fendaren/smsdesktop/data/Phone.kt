package com.fendaren.smsdesktop.data

/**
 * Normalizes a raw phone string for Israeli mobile SMS/voice: strips all non-digit
 * characters and converts an international "+972…" form to the local "0…"
 * form. If the input has no digits at all, the trimmed input is returned as is.
 */
fun normalizePhone(raw: String): String {
    val trimmed = raw.trim()
    val digits = trimmed.filter { it.isDigit() }
    if (digits.isEmpty()) return trimmed
    // "972" plus 8 or 9 digits becomes local form, e.g. "+972 50-123-4567" gives "972501234567"
    // (12 digits) and then "0501234567".
    if (digits.startsWith("972") && digits.length in 11..12) {
        return "0" + digits.drop(3)
    }
    return digits
}

/** Extension form of [normalizePhone], as the API client and the sync engine call it. */
@JvmName("normalizePhoneOf")
fun String.normalizePhone(): String = normalizePhone(this)

/** True if the normalized phone looks like a usable mobile/landline number. */
fun isValidPhone(value: String): Boolean {
    val n = normalizePhone(value)
    // Input with no digits comes back unchanged and fails the all-digit check.
    return n.all { it.isDigit() } && n.length in 9..15
}
