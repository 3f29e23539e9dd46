package com.fendaren.smsdesktop.data

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import javax.net.ssl.SSLException

/**
 * Translates raw Yemot API error messages, delivery-report codes and network
 * exceptions into short Hebrew messages for the GUI.
 *
 * Matching is case-insensitive and order-sensitive: the first matching rule
 * wins, so more specific patterns are listed before more generic ones.
 */
object YemotErrors {

    /** A single matching rule: if [match] returns true for the lower-cased raw
     *  message, return [hebrew]. */
    private data class Rule(val match: (String) -> Boolean, val hebrew: String)

    /** Convenience builder: matches when every word (lower-case) is contained. */
    private fun has(vararg all: String): (String) -> Boolean = { msg ->
        all.all { needle -> needle in msg }
    }

    // -----------------------------------------------------------------
    //  Known API error messages → Hebrew
    //
    //  Each rule is keyed on the lower-cased API message and uses
    //  substring matching.
    //  Order matters: more specific rules sit above more generic ones.
    // -----------------------------------------------------------------
    private val rules: List<Rule> = listOf(
        // --- session / auth ---------------------------------------------
        Rule(has("session token is required"),
            "לא הוגדר מפתח API לחשבון"),
        Rule(has("session token is invalid"),
            "מפתח ה-API שגוי, בוטל או שאינו תקף"),
        Rule(has("token", "expired"),
            "תוקף מפתח הגישה פג"),
        Rule(has("mfa_required"),
            "נדרש אימות דו-שלבי. יש להשתמש במפתח API קבוע מממשק ״ניהול מפתחות גישה״"),
        Rule(has("user name or password"),
            "מספר המערכת או הסיסמה שגויים"),
        Rule(has("username or password"),
            "מספר המערכת או הסיסמה שגויים"),
        // --- balance -----------------------------------------------------
        Rule(has("units expired"),
            "תוקף היחידות במערכת פג. יש לחדש יחידות"),
        Rule(has("not enough"),
            "אין מספיק יחידות במערכת לביצוע הפעולה"),
        Rule(has("balance"),
            "אין מספיק יחידות במערכת לביצוע הפעולה"),
        // --- caller ID / sms_id ------------------------------------------
        Rule(has("sms_id"),
            "המערכת נעולה לזיהוי סמסים קבוע, ולא ניתן לשלוח מזיהוי אחר"),
        Rule(has("invalid_caller"),
            "זיהוי השולח אינו תקין"),
        Rule(has("caller", "not approved"),
            "זיהוי השולח אינו מאושר במערכת לשליחת SMS"),
        Rule(has("callerid"),
            "זיהוי השולח אינו מאושר או אינו תקין"),
        Rule(has("caller id"),
            "זיהוי השולח אינו מאושר או אינו תקין"),
        Rule(has("from"),
            "זיהוי השולח (from) אינו תקין או אינו מאושר"),
        // --- rate limiting / firewall -------------------------------------
        Rule(has("too many"),
            "יותר מדי בקשות. נסו שוב בעוד מספר דקות"),
        Rule(has("blocked"),
            "הגישה נחסמה על ידי חומת האש של המערכת (כתובת IP או הגבלת מפתח)"),
        Rule(has("firewall"),
            "הבקשה נחסמה על ידי כללי חומת האש של מפתח ה-API"),
        // --- permissions / plan -------------------------------------------
        Rule(has("permission"),
            "למפתח ה-API אין הרשאה לפעולה זו. יש לאפשר אותה בממשק ניהול המפתחות"),
        Rule(has("not allowed"),
            "הפעולה אינה מורשית עבור מפתח ה-API או המערכת"),
        // --- recipients / phones --------------------------------------------
        Rule(has("phones"),
            "מספר הנמען אינו תקין"),
        Rule(has("invalid", "phone"),
            "מספר הנמען אינו תקין"),
        // --- message content -------------------------------------------------
        Rule(has("message", "required"),
            "תוכן ההודעה ריק"),
        Rule(has("message", "empty"),
            "תוכן ההודעה ריק"),
        Rule(has("whatsapp"),
            "למערכות וואצפון אין גישה ל-API"),
        // --- ESME_* (SMPP) failure codes from the delivery report ------------
        Rule(has("esme_rinvdstadr"),
            "היעד אינו נגיש"),
        Rule(has("esme_rinvmsglen"),
            "אורך ההודעה אינו חוקי"),
        Rule(has("esme_rinvcmdlen"),
            "אורך פקודה שגוי"),
        Rule(has("esme_rmsgqful"),
            "תור ההודעות מלא. נסו שוב מאוחר יותר"),
        Rule(has("esme_rinvnumdests"),
            "מספר יעדים לא חוקי"),
        // --- delivery-report outcomes -----------------------------------------
        Rule(has("undeliv"),
            "ההודעה לא נמסרה ליעד"),
        Rule(has("rejectd"),
            "ההודעה נדחתה על ידי המפעיל"),
        Rule(has("expired"),
            "פג תוקף מעקב המסירה"),
    )

    // -----------------------------------------------------------------
    //  Public API
    // -----------------------------------------------------------------

    /**
     * Translate a raw API error `message` into a short Hebrew string suitable
     * for the GUI.
     *
     * Returns the first matching [rules] entry; otherwise a status-based
     * Hebrew prefix, followed by the raw message when it is not blank.
     */
    fun translate(status: String?, rawMessage: String?): String {
        val raw = unwrap(rawMessage ?: "")
        // Locale.ROOT keeps the lower-casing independent of the default locale, so
        // "ESME_RINVMSGLEN" always becomes the ASCII "esme_rinvmsglen" that the rule needles
        // expect.
        val lower = raw.lowercase(Locale.ROOT)

        // The first match wins. For example, "token has expired" hits the token/expired rule and
        // never reaches the bare "expired" delivery rule further down.
        for (rule in rules) {
            if (rule.match(lower)) return rule.hebrew
        }

        // No rule matched: fall back to a status-based prefix.
        val base = when (status) {
            // An empty status gets the same generic prefix as a missing one.
            null, "" -> "שגיאה מימות"
            "EXCEPTION" -> "שגיאה בשרת ימות"
            "FORBIDDEN" -> "הפעולה נחסמה על ידי שרת ימות"
            else -> "הפעולה נכשלה בימות"
        }
        // A message that is only whitespace is not appended, so the user sees just the prefix
        // without a dangling colon.
        return if (raw.isBlank()) {
            base
        } else {
            // Keep the raw API text visible.
            "$base: $raw"
        }
    }

    /**
     * Map a Yemot delivery-report code to [SendStatus] + a display string:
     *  - `DELIVRD` => [SendStatus.DELIVERED] with "נמסר"
     *  - `ESME_ROK` / `ENROUTE` / `ACCEPTD` => SENT with "הועבר לשליחה"
     *  - empty / `NULL` => SENT with no text
     *  - anything else => FAILED with a translated explanation
     */
    fun deliveryStatus(report: String?): Pair<SendStatus, String?> {
        // A null or whitespace-only report collapses to "" and takes the no-report branch below.
        val code = report?.trim().orEmpty()
        // Codes are compared upper-case, so "delivrd" and "Delivrd" also count as delivered.
        return when (code.uppercase(Locale.ROOT)) {
            "DELIVRD" ->
                SendStatus.DELIVERED to "נמסר"
            "ESME_ROK", "ENROUTE", "ACCEPTD" ->
                SendStatus.SENT to "הועבר לשליחה"
            "", "NULL" -> SendStatus.SENT to null // no report yet; still "sent"
            else -> {
                // The code itself is run through the rules, so "UNDELIV" becomes "undeliv" and
                // matches the delivery rule. A code no rule knows falls through to the null-status
                // prefix, giving "שגיאה מימות: CODE".
                Pair(SendStatus.FAILED, translate(null, code))
            }
        }
    }

    /**
     * Translate a [Throwable] into a Hebrew line for the GUI.
     */
    fun fromThrowable(e: Throwable): String = when (e) {
        is YemotApi.ApiException -> e.message ?: "שגיאה מימות"
        is UnknownHostException -> "אין חיבור לאינטרנט"
        is ConnectException -> "לא ניתן להתחבר לשרת ימות"
        is SocketTimeoutException -> "שרת ימות לא הגיב בזמן. נסו שוב"
        is SSLException -> "שגיאת אבטחה בחיבור לשרת ימות"
        else -> "שגיאה: " + (e.message ?: e.javaClass.simpleName)
    }

    // -----------------------------------------------------------------
    //  Internals
    // -----------------------------------------------------------------

    /** Strip an `…Exception(…)` / `…Error(…)` wrapper if present, leaving the inner message. */
    private fun unwrap(message: String): String {
        // The regex is anchored at both ends and `.*` is greedy, so "ApiException(bad (x))" yields
        // "bad (x)". `\w*` may be empty, so a bare "Error(...)" is unwrapped too. `.` does not
        // cross line breaks, so a multi-line message is left whole.
        val m = Regex("""^\w*(Exception|Error)\((.*)\)$""").find(message.trim())
        // The text is trimmed whether or not a wrapper was found.
        return if (m != null) m.groupValues[2] else message.trim()
    }
}
