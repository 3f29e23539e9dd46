/*
 * Wraps a remote SMS service's HTTP API: each public suspend function builds a parameter map,
 * hands it to the private call helper, and maps the returned JSON into one of the small result
 * classes. call runs on the IO dispatcher and sends the parameters either as a URL query (GET) or
 * as a JSON body (POST). It attaches the token in the authorization header when one is given, and
 * throws ApiException when the body is not JSON or responseStatus is not "OK". login produces the
 * token that every other function takes as apiKey. The object keeps no mutable state, and BASE_URL
 * re-reads its system property on every access.
 */
package com.fendaren.smsdesktop.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Thin client for the Yemot (Call2All) REST API.
 */
object YemotApi {
    // -Dyemot.baseUrl points the app at another server (e.g. the stand-in in stubs/).
    private val BASE_URL: String get() = System.getProperty("yemot.baseUrl") ?: "https://www.call2all.co.il/ym/api/"
    /**
     * parseDate reads server timestamps as wall-clock time in this zone to turn them into epoch
     * milliseconds.
     */
    val ISRAEL: ZoneId = ZoneId.of("Asia/Jerusalem")
    /**
     * The same pattern formats request dates in getIncomingSms and parses responses in parseDate,
     * so both sides stay symmetric.
     */
    val DATE_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    data class SendResult(val from: String?, val ok: Boolean, val error: String?, val billing: Double?)
    data class IncomingRow(val source: String, val destination: String, val message: String, val receiveDate: String)
    data class OutgoingRow(val callerId: String, val to: String, val message: String, val time: String, val deliveryReport: String?)
    data class Balance(val units: Double?, val expireDate: String?, val expired: Boolean)
    data class SenderInfo(
        val mainNumber: String?,
        val approved: List<String>,
        val smsLockedId: String?,
        val allowText: Boolean,
    )

    /**
     * Only call sets sessionExpired to true, when the error text looks like a token problem, so
     * callers can tell a re-login case apart from other failures.
     */
    class ApiException(message: String, val sessionExpired: Boolean = false) : IOException(message)

    /** Login with username + password and return a session token. */
    suspend fun login(username: String, password: String): String {
        // The apiKey is null here, so no authorization header is sent. The username is trimmed but
        // the password is passed as typed.
        val json = call(null, "Login", mapOf("username" to username.trim(), "password" to password), post = true)
        val token = json.str("token")
        // A response with status OK still fails if its token is missing, null or blank.
        if (token.isBlank()) throw ApiException("ההתחברות הצליחה אך לא התקבל טוקן מימות")
        return token
    }

    /**
     * `GetIncomingSms` with the token in the `authorization` header
     * (set by [call]) and a plain `limit`.
     */
    suspend fun getIncomingSms(
        apiKey: String,
        start: LocalDateTime,
        end: LocalDateTime,
        limit: Int = MAX_INCOMING,
    ): List<IncomingRow> {
        // The dates are formatted as plain local values with no zone conversion. The limit
        // defaults to MAX_INCOMING.
        val params = mapOf(
            "limit" to limit.toString(),
            "startDate" to start.format(DATE_FORMAT),
            "endDate" to end.format(DATE_FORMAT),
        )
        val json = call(apiKey, "GetIncomingSms", params)
        // A missing rows array yields an empty list, and elements that are not objects are
        // skipped.
        return json.optJSONArray("rows").objects().map { row ->
            IncomingRow(
                source = row.str("source"),
                destination = row.str("destination"),
                message = row.str("message"),
                receiveDate = row.str("receive_date"),
            )
        }
    }

    suspend fun getSmsOutLog(apiKey: String, limit: Int): List<OutgoingRow> {
        val json = call(apiKey, "GetSmsOutLog", mapOf("limit" to limit.toString()))
        // Missing text fields become empty strings. A DeliveryReport that is blank or the literal
        // text "null" becomes a null deliveryReport.
        return json.optJSONArray("rows").objects().map { row ->
            OutgoingRow(
                callerId = row.str("CallerId"),
                to = row.str("To"),
                message = row.str("Message"),
                time = row.str("Time"),
                deliveryReport = row.optString("DeliveryReport").takeIf { it.isNotBlank() && it != "null" },
            )
        }
    }

    suspend fun getApprovedCallerIds(apiKey: String): SenderInfo {
        val json = call(apiKey, "GetApprovedCallerIDs", emptyMap())
        val call = json.optJSONObject("call")
        val sms = json.optJSONObject("sms")
        // A blank or missing mainDid gives a null mainNumber, which then keeps it out of the
        // approved list.
        val mainNumber = call?.str("mainDid")?.takeIf { it.isNotBlank() }?.normalizePhone()

        // The order is the main number, then secondaryDids, then callerIds. distinct runs after
        // normalizePhone, so a number repeated across the lists keeps only its first position.
        val approved = buildList {
            if (mainNumber != null) add(mainNumber)
            call?.optJSONArray("secondaryDids").strings().forEach { add(it.normalizePhone()) }
            call?.optJSONArray("callerIds").strings().forEach { add(it.normalizePhone()) }
        }.distinct()

        // If the sms object is absent, smsLockedId is null and allowText is false.
        return SenderInfo(
            mainNumber = mainNumber,
            approved = approved,
            smsLockedId = sms?.str("smsId")
                ?.takeIf { it.isNotBlank() && it != "null" }?.normalizePhone(),
            allowText = sms?.optBoolean("allowText", false) ?: false,
        )
    }

    /** Checks a single sender ID before sending. Returns null if approved, otherwise a Hebrew error. */
    suspend fun checkSmsCallerId(apiKey: String, callerId: String): String? {
        val json = call(
            apiKey,
            "IsCallerIDApproved",
            mapOf("callerId" to callerId, "serviceType" to "sms"),
        )
        // Any response lacking isApproved=true yields a message. The reason is uppercased, so
        // matching ignores case, and an empty or unknown reason falls to the generic text.
        return if (json.optBoolean("isApproved", false)) {
            null
        } else {
            when (json.str("reason").uppercase()) {
                "INVALID_CALLER" -> "זיהוי השולח אינו תקין"
                "SMS_ID" -> "המערכת נעולה לזיהוי סמסים קבוע, ולא ניתן לשלוח מזיהוי אחר"
                else -> "זיהוי השולח אינו מאושר במערכת לשליחת SMS"
            }
        }
    }

    suspend fun getBalance(apiKey: String): Balance {
        val json = call(apiKey, "GetCustomerData", emptyMap())
        // units arrives as a string; a non-numeric or missing value gives null. An expireDate of
        // literal "null" is treated as absent.
        return Balance(
            units = json.str("units").toDoubleOrNull(),
            expireDate = json.str("unitsExpireDate").takeIf { it.isNotBlank() && it != "null" },
            expired = json.optBoolean("expiredUnits", false),
        )
    }

    suspend fun getSmsUnits(apiKey: String): Double? {
        val json = call(apiKey, "GetCustomerSmsTransactions", emptyMap())
        val rows = json.optJSONArray("rows").objects()
        // The rows are compared as strings, which matches time order only for fixed-width
        // timestamps such as the yyyy-MM-dd HH:mm:ss form. The function returns null when there
        // are no rows or newBalance is not numeric.
        val latest = rows.maxByOrNull { it.str("transactionTime") } ?: return null
        return latest.str("newBalance").toDoubleOrNull()
    }

    /**
     * Sends an SMS with the fields `from` (sender, optional), `phones` and `message`.
     * `sendFlashMessage` is sent as 1 when [flash] is set and omitted otherwise.
     */
    suspend fun sendSms(
        apiKey: String,
        from: String?,
        phone: String,
        message: String,
        flash: Boolean = false,
    ): SendResult {
        val params = mutableMapOf<String, String>()
        // A null or blank sender is left out of the request entirely rather than sent empty.
        if (!from.isNullOrBlank()) params["from"] = from
        params["phones"] = phone
        params["message"] = message
        if (flash) params["sendFlashMessage"] = "1"

        // POST puts the parameters into a JSON body instead of the URL.
        val json = call(apiKey, "SendSms", params, post = true)

        val errors = json.optJSONObject("errors")
        // Only the first key of the errors object is used; its value is passed to
        // YemotErrors.translate.
        val apiError = if (errors != null) {
            errors.keys().asSequence().firstOrNull()?.let { key ->
                YemotErrors.translate(null, errors.optString(key))
            }
        } else null

        // A missing sendCount defaults to -1 so it does not count as failure; only an explicit 0
        // does. For example, no errors and no sendCount gives ok=true.
        val sendCount = json.optInt("sendCount", -1)
        val ok = apiError == null && sendCount != 0
        return SendResult(
            from = json.str("from").takeIf { it.isNotBlank() },
            ok = ok,
            error = apiError ?: if (!ok) "ההודעה לא נשלחה (sendCount=0)" else null,
            billing = json.str("Billing").toDoubleOrNull(),
        )
    }

    /**
     * take(19) drops anything after the seconds, such as milliseconds or a zone suffix, and 'T' is
     * replaced so ISO-style values fit DATE_FORMAT. Any parse failure returns null.
     */
    fun parseDate(value: String): Long? = try {
        LocalDateTime.parse(value.trim().take(19).replace('T', ' '), DATE_FORMAT)
            .atZone(ISRAEL).toInstant().toEpochMilli()
    } catch (e: Exception) {
        null
    }

    private suspend fun call(
        apiKey: String?,
        command: String,
        params: Map<String, String>,
        post: Boolean = false,
    ): JSONObject = withContext(Dispatchers.IO) {
        // Values are URL-encoded but keys are not. For POST the query is built but ignored.
        val query = params.entries.joinToString("&") {
            "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}"
        }
        // GET requests with parameters get a query string; POST requests or empty maps use the
        // bare command URL.
        val urlText = if (post || query.isEmpty()) BASE_URL + command else "$BASE_URL$command?$query"

        val connection = URL(urlText).openConnection() as HttpURLConnection
        try {
            // Connecting may take up to 15 seconds and reading up to 30.
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            // The session token goes in the lowercase `authorization` header.
            if (apiKey != null) connection.setRequestProperty("authorization", apiKey)
            connection.setRequestProperty("Accept", "application/json")

            if (post) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                val body = JSONObject(params).toString()
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }

            val code = connection.responseCode
            // For non-2xx codes errorStream may be null. The text then becomes empty, JSON parsing
            // fails, and the exception reports the HTTP code.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()

            val json = try {
                JSONObject(text)
            } catch (e: Exception) {
                throw ApiException("תשובה לא תקינה משרת ימות (HTTP $code)")
            }

            val status = json.optString("responseStatus")
            if (status != "OK") {
                // The error text is in `message`, falling back to `exceptionMessage`.
                val rawText = json.optString("message").ifBlank { json.optString("exceptionMessage") }
                // This matches either "session token" or both "token" and "expired", in any case.
                val sessionExpired = rawText.contains("session token", ignoreCase = true) ||
                    (rawText.contains("token", ignoreCase = true) && rawText.contains("expired", ignoreCase = true))
                throw ApiException(YemotErrors.translate(status, rawText), sessionExpired)
            }
            json
        } finally {
            // disconnect runs whether the call returned or threw.
            connection.disconnect()
        }
    }

    /**
     * An explicit JSON null yields an empty string instead of optString's text for it; a missing
     * key also gives an empty string.
     */
    private fun JSONObject.str(key: String): String =
        if (isNull(key)) "" else optString(key)

    private fun JSONArray?.objects(): List<JSONObject> {
        if (this == null) return emptyList()
        // Non-object elements are dropped rather than failing the whole list.
        return (0 until length()).mapNotNull { optJSONObject(it) }
    }

    private fun JSONArray?.strings(): List<String> {
        if (this == null) return emptyList()
        // For an object element, the first non-blank of did, callerId or number is used. Otherwise
        // the element is read as a string, dropping blanks and the literal "null".
        return (0 until length()).mapNotNull { i ->
            optJSONObject(i)?.let { obj ->
                listOf("did", "callerId", "number")
                    .map { obj.optString(it) }
                    .firstOrNull { it.isNotBlank() }
            } ?: optString(i).takeIf { it.isNotBlank() && it != "null" }
        }
    }

    /**
     * This is the default row limit for getIncomingSms.
     */
    const val MAX_INCOMING = 3000
}
