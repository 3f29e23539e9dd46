package com.fendaren.smsdesktop.ui

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.floor

// ─────────────── עיצוב מספר טלפון ───────────────

/**
 * מקבץ ספרות בפורמט קריא: 050-123-4567, 02-123-4567. מספר בפורמט בינלאומי (972…) מומר
 * לפורמט מקומי לפני הקיבוץ. מוחזר למה שהוזן אם אינו מספר ישראלי מוכר — אין ניחוש.
 */
fun formatPhone(raw: String): String {
    val digits = raw.filter(Char::isDigit)
    // With no digits there is nothing to group, so the input is returned as given.
    if (digits.isEmpty()) return raw
    val local = when {
        // Replaces the 972 country code with a leading 0: 972501234567 (12 digits) becomes
        // 0501234567.
        digits.startsWith("972") && digits.length in 11..12 -> "0" + digits.drop(3)
        else -> digits
    }
    // After conversion, anything not starting with 0 is returned unformatted rather than guessed
    // at.
    if (!local.startsWith("0")) return raw
    return when (local.length) {
        10 -> "${local.take(3)}-${local.substring(3, 6)}-${local.substring(6)}" // 050-123-4567
        9 -> "${local.take(2)}-${local.substring(2, 5)}-${local.substring(5)}" // 02-123-4567
        else -> local
    }
}

// ─────────────── עברית וזמן ───────────────

private val HEBREW = Locale("iw", "IL")
private val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", HEBREW)
private val SHORT_DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("d.M", HEBREW)
private val DAY_HEADER: DateTimeFormatter = DateTimeFormatter.ofPattern("EEEE, d בMMMM", HEBREW)
private val DAY_HEADER_YEAR: DateTimeFormatter = DateTimeFormatter.ofPattern("d בMMMM yyyy", HEBREW)
private val FULL: DateTimeFormatter = DateTimeFormatter.ofPattern("EEEE, d בMMMM yyyy · HH:mm", HEBREW)

private fun Long.toLocalDate(): LocalDate =
    Instant.ofEpochMilli(this).atZone(ZoneId.systemDefault()).toLocalDate()

/** שעה בלבד: "14:35". */
fun formatClock(millis: Long): String =
    Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).format(TIME)

/** לרשימה: שעה אם היום, אחרת תאריך קצר ("31.7"). */
fun formatListTime(millis: Long): String {
    val dt = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault())
    // Both sides use the system default zone, so "today" matches the date shown to the user.
    return if (dt.toLocalDate().toEpochDay() == LocalDate.now().toEpochDay()) dt.format(TIME)
    else dt.format(SHORT_DATE)
}

/** כותרת יום: "היום" / "אתמול" / "יום ראשון, 31 ביולי". */
fun formatDayHeader(day: LocalDate): String {
    val today = LocalDate.now()
    return when {
        day == today -> "היום"
        day == today.minusDays(1) -> "אתמול"
        // The year is shown only for days outside the current year.
        day.year == today.year -> day.format(DAY_HEADER)
        else -> day.format(DAY_HEADER_YEAR)
    }
}

/** התאריך המקומי של חותמת הזמן. */
fun dayOf(millis: Long): LocalDate = millis.toLocalDate()

/** תאריך ושעה מלאים: "יום שישי, 31 ביולי 2026 · 14:35". */
fun formatFull(millis: Long): String =
    Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).format(FULL)

/** תווית סנכרון: "סונכרן לפני 2 שע׳" / "סונכרן לפני 5 דק׳" / "סונכרן עכשיו" / "טרם סונכרן". */
fun formatRelativeSync(millis: Long?): String {
    if (millis == null) return "טרם סונכרן"
    // Integer division floors, so 119 seconds ago counts as 1 minute. A future timestamp goes
    // negative and reads as "now".
    val diffMin = (System.currentTimeMillis() - millis) / 60_000
    return when {
        diffMin < 1 -> "סונכרן עכשיו"
        diffMin < 60 -> "סונכרן לפני $diffMin דק׳"
        // 1440 minutes is one day. 150 minutes shows as 2 hours.
        diffMin < 1440 -> "סונכרן לפני ${diffMin / 60} שע׳"
        else -> "סונכרן ב-${formatFull(millis)}"
    }
}

/** יחידות: 3.0 → "3", 3.01 → "3.01" (בלי ".00" מיותר). */
fun formatUnits(value: Double): String {
    if (value == floor(value)) return value.toLong().toString()
    // Locale.US forces a dot so the trims work: 3.10 gives "3.1", and 3.001 rounds to "3.00",
    // which trims to "3".
    return String.format(Locale.US, "%.2f", value).trimEnd('0').trimEnd('.')
}
