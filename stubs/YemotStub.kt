// A stand-in for the Yemot (call2all) REST API, for trying the app and for tests.
// It is NOT the real service: it was written only from the app's own client
// (data/YemotApi.kt) and keeps all its state in memory. Run it with `main`, or start a
// YemotStub in-process in a test, and point the app at it with -Dyemot.baseUrl=<baseUrl>.
package yemotstub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

val ISRAEL: ZoneId = ZoneId.of("Asia/Jerusalem")
val TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

/** Now, as an Israel local time string (yyyy-MM-dd HH:mm:ss), as the service writes times. */
fun israelNow(): String = LocalDateTime.now(ISRAEL).format(TIME_FORMAT)

data class IncomingSms(val source: String, val destination: String, val message: String, val receiveDate: String)
data class OutSms(
    val callerId: String, val to: String, val message: String, val time: String,
    val deliveryReport: String, val flash: Boolean,
)
data class SmsTransaction(val transactionTime: String, val amount: Double, val newBalance: Double, val description: String)

/** Digits only, "972…" turned into "0…"; text without digits is returned trimmed. */
fun normalizeNumber(raw: String): String {
    val digits = raw.filter { it.isDigit() }
    if (digits.isEmpty()) return raw.trim()
    return if (digits.startsWith("972") && digits.length in 11..12) "0" + digits.drop(3) else digits
}

/** A valid Israeli number: 9-10 digits starting with 0, or 972 + 8-9 digits (separators - and spaces, a leading + allowed). */
fun isIsraeliNumber(raw: String): Boolean {
    val s = raw.trim().removePrefix("+").replace("-", "").replace(" ", "")
    if (s.isEmpty() || !s.all { it.isDigit() }) return false
    return (s.startsWith("0") && s.length in 9..10) || (s.startsWith("972") && s.length in 11..12)
}

/** A text sender name: 2-11 letters, digits, spaces, '.' or '-', with at least one letter. */
fun isTextSender(raw: String): Boolean =
    raw.length in 2..11 && raw.any { it.isLetter() } && raw.all { it.isLetterOrDigit() || it in " .-" }

class StubSystem(
    val number: String,
    val password: String,
    val apiKey: String,
    val mainNumber: String = number,
    val otherApproved: List<String> = emptyList(),
    val smsLockedId: String? = null,
    val allowText: Boolean = false,
    var units: Double = 100.0,
    var unitsExpireDate: String = "2099-12-31 23:59:59",
    smsBalance: Double = 100.0,
) {
    var smsBalance: Double = smsBalance
        private set
    /** Arrived messages, oldest first. Guard with the owning YemotStub's lock when reading during a run. */
    val incoming = mutableListOf<IncomingSms>()
    /** Sent messages, one row per recipient, oldest first. */
    val outLog = mutableListOf<OutSms>()
    /** SMS balance changes, oldest first (the first row is the opening balance). */
    val transactions = mutableListOf(SmsTransaction(israelNow(), smsBalance, smsBalance, "opening balance"))

    /** Sets the SMS balance, recording it as a transaction. */
    fun setSmsBalance(value: Double, description: String = "balance set") {
        transactions += SmsTransaction(israelNow(), value - smsBalance, value, description)
        smsBalance = value
    }

    fun unitsExpired(now: LocalDateTime = LocalDateTime.now(ISRAEL)): Boolean {
        val s = unitsExpireDate.trim()
        val at = runCatching { LocalDateTime.parse(s.take(19).replace('T', ' '), TIME_FORMAT) }.getOrNull()
            ?: runCatching { LocalDate.parse(s.take(10)).atTime(23, 59, 59) }.getOrNull()
            ?: return false
        return now.isAfter(at)
    }

    /** null when [callerId] may send SMS from this system, else "INVALID_CALLER", "SMS_ID" or "NOT_APPROVED". */
    fun smsSenderRefusal(callerId: String): String? {
        val id = callerId.trim()
        val numeric = id.none { it.isLetter() }
        // A locked sms id wins: any other sender, valid or not, is refused as SMS_ID.
        if (smsLockedId != null) return if (numeric && normalizeNumber(id) == normalizeNumber(smsLockedId)) null else "SMS_ID"
        if (numeric && !isIsraeliNumber(id)) return "INVALID_CALLER"
        if (!numeric && !isTextSender(id)) return "INVALID_CALLER"
        val n = normalizeNumber(id)
        if (!numeric) return if (allowText) null else "NOT_APPROVED"
        return if (n in approvedNumbers()) null else "NOT_APPROVED"
    }

    fun approvedNumbers(): List<String> = (listOf(mainNumber) + otherApproved).map(::normalizeNumber).distinct()
}

class ApiError(message: String, val status: String = "ERROR") : Exception(message)

class YemotStub(val systems: List<StubSystem>, port: Int = 0, val tokenTtlMillis: Long = 30 * 60_000) {
    private class Token(val system: StubSystem, var expiresAt: Long)
    private val tokens = HashMap<String, Token>()
    private val lock = Any()
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The port actually bound (known right after construction). */
    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/ym/api/"

    init {
        server.createContext("/ym/api/") { ex -> respond(ex) { api(ex) } }
        server.createContext("/stub/arrive") { ex -> respond(ex) { arriveHttp(ex) } }
        server.createContext("/stub/expire-tokens") { ex -> respond(ex) { JSONObject().put("expired", expireTokens()) } }
    }

    fun start(): YemotStub = apply { server.start() }
    fun stop() = server.stop(0)

    fun system(number: String): StubSystem = systems.firstOrNull { normalizeNumber(it.number) == normalizeNumber(number) }
        ?: throw ApiError("unknown system $number")

    /** Makes every token issued by Login so far expired (API keys never expire); returns how many. */
    fun expireTokens(): Int = synchronized(lock) { tokens.values.onEach { it.expiresAt = 0 }.size }

    /** Runs [block] under the lock the server uses, for reading a system's lists safely. */
    fun <T> locked(block: () -> T): T = synchronized(lock, block)

    /** An SMS arrives at [systemNumber] from [source]; [at] defaults to now (Israel time). */
    fun arrive(
        systemNumber: String, source: String, destination: String? = null, message: String,
        at: LocalDateTime = LocalDateTime.now(ISRAEL),
    ): IncomingSms = synchronized(lock) {
        val sys = system(systemNumber)
        IncomingSms(source, destination?.takeIf { it.isNotBlank() } ?: sys.mainNumber, message, at.format(TIME_FORMAT))
            .also { sys.incoming += it }
    }

    private fun respond(ex: HttpExchange, block: () -> JSONObject) {
        val reply = try {
            synchronized(lock) { block() }.put("responseStatus", "OK")
        } catch (e: ApiError) {
            JSONObject().put("responseStatus", e.status).put("message", e.message)
        } catch (e: Exception) {
            JSONObject().put("responseStatus", "EXCEPTION").put("message", e.toString())
        }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** Query parameters plus the body (a JSON object or form fields); JSON arrays are joined with ','. */
    private fun params(ex: HttpExchange): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        fun form(s: String?) = s?.split('&')?.filter { it.isNotEmpty() }?.forEach {
            val kv = it.split('=', limit = 2)
            out[URLDecoder.decode(kv[0], "UTF-8")] = URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
        }
        form(ex.requestURI.rawQuery)
        val body = ex.requestBody.use { it.readBytes() }.toString(Charsets.UTF_8).trim()
        if (body.startsWith("{")) {
            val json = JSONObject(body)
            for (k in json.keys()) {
                val v = json.get(k)
                if (v == JSONObject.NULL) continue
                out[k] = if (v is JSONArray) (0 until v.length()).joinToString(",") { v.get(it).toString() } else v.toString()
            }
        } else form(body)
        return out
    }

    private fun auth(ex: HttpExchange): StubSystem {
        val key = ex.requestHeaders.getFirst("authorization")?.trim()
        if (key.isNullOrEmpty()) throw ApiError("session token is required")
        systems.firstOrNull { it.apiKey == key }?.let { return it }
        val token = tokens[key] ?: throw ApiError("session token is invalid")
        if (System.currentTimeMillis() >= token.expiresAt) throw ApiError("session token has expired, please login again")
        return token.system
    }

    private fun api(ex: HttpExchange): JSONObject {
        val command = ex.requestURI.path.removePrefix("/ym/api/").trim('/')
        val p = params(ex)
        if (command.equals("Login", true)) {
            val sys = systems.firstOrNull {
                normalizeNumber(it.number) == normalizeNumber(p["username"].orEmpty()) && it.password == p["password"]
            } ?: throw ApiError("user name or password is incorrect")
            val token = UUID.randomUUID().toString().replace("-", "")
            tokens[token] = Token(sys, System.currentTimeMillis() + tokenTtlMillis)
            return JSONObject().put("token", token)
        }
        val known = listOf("GetIncomingSms", "GetSmsOutLog", "GetApprovedCallerIDs", "IsCallerIDApproved",
            "GetCustomerData", "GetCustomerSmsTransactions", "SendSms")
        val cmd = known.firstOrNull { it.equals(command, true) } ?: throw ApiError("unknown command '$command'")
        val sys = auth(ex)
        return when (cmd) {
            "GetIncomingSms" -> getIncoming(sys, p)
            "GetSmsOutLog" -> {
                val limit = p["limit"]?.toIntOrNull()?.coerceAtLeast(0) ?: 100
                JSONObject().put("rows", JSONArray(sys.outLog.takeLast(limit).map {
                    JSONObject().put("CallerId", it.callerId).put("To", it.to).put("Message", it.message)
                        .put("Time", it.time).put("DeliveryReport", it.deliveryReport)
                }))
            }
            "GetApprovedCallerIDs" -> JSONObject()
                .put("call", JSONObject().put("mainDid", sys.mainNumber).put("secondaryDids", JSONArray())
                    .put("callerIds", JSONArray(sys.otherApproved)))
                .put("sms", JSONObject().put("smsId", sys.smsLockedId ?: JSONObject.NULL).put("allowText", sys.allowText))
            "IsCallerIDApproved" -> {
                val callerId = p["callerId"].orEmpty()
                val reason = when (p["serviceType"]?.lowercase() ?: "sms") {
                    "sms" -> sys.smsSenderRefusal(callerId)
                    else -> when {
                        !isIsraeliNumber(callerId) -> "INVALID_CALLER"
                        normalizeNumber(callerId) in sys.approvedNumbers() -> null
                        else -> "NOT_APPROVED"
                    }
                }
                JSONObject().put("isApproved", reason == null).put("reason", reason ?: JSONObject.NULL)
            }
            "GetCustomerData" -> JSONObject().put("username", sys.number).put("mainDid", sys.mainNumber)
                .put("units", sys.units).put("unitsExpireDate", sys.unitsExpireDate).put("expiredUnits", sys.unitsExpired())
                .put("smsBalance", sys.smsBalance)
            "GetCustomerSmsTransactions" -> JSONObject().put("rows", JSONArray(sys.transactions.reversed().map {
                JSONObject().put("transactionTime", it.transactionTime).put("amount", it.amount)
                    .put("newBalance", it.newBalance).put("description", it.description)
            }))
            else -> sendSms(sys, p)
        }
    }

    private fun parseTime(name: String, value: String?): LocalDateTime? = value?.takeIf { it.isNotBlank() }?.let {
        runCatching { LocalDateTime.parse(it.trim().replace('T', ' '), TIME_FORMAT) }.getOrNull()
            ?: throw ApiError("invalid $name '$it', format is yyyy-MM-dd HH:mm:ss")
    }

    private fun getIncoming(sys: StubSystem, p: Map<String, String>): JSONObject {
        val start = parseTime("startDate", p["startDate"])
        val end = parseTime("endDate", p["endDate"])
        val limit = p["limit"]?.toIntOrNull()?.coerceAtLeast(0) ?: 3000
        val rows = sys.incoming
            .map { it to LocalDateTime.parse(it.receiveDate, TIME_FORMAT) }
            .filter { (_, t) -> (start == null || !t.isBefore(start)) && (end == null || !t.isAfter(end)) }
            .sortedBy { it.second }
            .take(limit)
            .map { (m, _) ->
                JSONObject().put("source", m.source).put("destination", m.destination)
                    .put("message", m.message).put("receive_date", m.receiveDate)
            }
        return JSONObject().put("rows", JSONArray(rows))
    }

    /** SMS parts of one message: 160/153 chars when all ASCII, else 70/67 (e.g. Hebrew). */
    private fun parts(message: String): Int {
        val ascii = message.all { it.code < 128 }
        val (single, multi) = if (ascii) 160 to 153 else 70 to 67
        return if (message.length <= single) 1 else (message.length + multi - 1) / multi
    }

    private fun sendSms(sys: StubSystem, p: Map<String, String>): JSONObject {
        val from = p["from"]?.trim()?.takeIf { it.isNotEmpty() } ?: sys.smsLockedId ?: sys.mainNumber
        when (sys.smsSenderRefusal(from)) {
            "INVALID_CALLER" -> throw ApiError("INVALID_CALLER: the sender '$from' is not a valid caller id")
            "SMS_ID" -> throw ApiError("the system is locked to the fixed sms_id ${sys.smsLockedId}; sending from '$from' is refused")
            "NOT_APPROVED" -> throw ApiError(
                if (from.any { it.isLetter() }) "caller '$from' is not approved: text senders are not enabled on this system"
                else "caller id $from is not approved for sms on this system")
        }
        val message = p["message"].orEmpty()
        if (message.isBlank()) throw ApiError("message is required")
        val phones = p["phones"].orEmpty().split(',', ':', ';', '\n').map { it.trim() }.filter { it.isNotEmpty() }
        if (phones.isEmpty()) throw ApiError("phones is required")
        val cost = parts(message).toDouble() * phones.size
        if (cost > sys.smsBalance) throw ApiError("not enough sms units: the send needs $cost, the system has ${sys.smsBalance}")
        val flash = p["sendFlashMessage"]?.let { it == "1" || it.equals("true", true) } ?: false
        val time = israelNow()
        // The delivery report is fixed at send time from the number's format alone: an Israeli
        // number gets DELIVRD and anything else UNDELIV. A real SMS service reports what the
        // carrier returns, which can arrive later and differ.
        phones.forEach { to ->
            sys.outLog += OutSms(from, to, message, time, if (isIsraeliNumber(to)) "DELIVRD" else "UNDELIV", flash)
        }
        sys.setSmsBalance(sys.smsBalance - cost, "SendSms to ${phones.size} recipient(s)")
        return JSONObject().put("sendCount", phones.size).put("from", from).put("Billing", cost)
    }

    private fun arriveHttp(ex: HttpExchange): JSONObject {
        if (ex.requestMethod != "POST") throw ApiError("use POST with a JSON body {system, source, destination?, message}")
        val p = params(ex)
        val system = p["system"] ?: throw ApiError("system is required")
        val source = p["source"]?.takeIf { it.isNotBlank() } ?: throw ApiError("source is required")
        val message = p["message"] ?: throw ApiError("message is required")
        val at = parseTime("receive_date", p["receive_date"]) ?: LocalDateTime.now(ISRAEL)
        val m = arrive(system, source, p["destination"], message, at)
        return JSONObject().put("system", system).put("source", m.source).put("destination", m.destination)
            .put("message", m.message).put("receive_date", m.receiveDate)
    }
}

/** Reads systems from a JSON file: an array of systems, or {"systems": [...]}. */
fun readSystems(file: File): List<StubSystem> {
    val text = file.readText().trim()
    val arr = if (text.startsWith("[")) JSONArray(text) else JSONObject(text).getJSONArray("systems")
    return (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        val approved = o.optJSONArray("otherApproved") ?: JSONArray()
        StubSystem(
            number = o.getString("number"), password = o.getString("password"), apiKey = o.getString("apiKey"),
            mainNumber = o.optString("mainNumber", o.getString("number")),
            otherApproved = (0 until approved.length()).map { approved.getString(it) },
            smsLockedId = if (o.isNull("smsLockedId")) null else o.optString("smsLockedId").takeIf { it.isNotBlank() },
            allowText = o.optBoolean("allowText", false),
            units = o.optDouble("units", 100.0),
            unitsExpireDate = o.optString("unitsExpireDate", "2099-12-31 23:59:59"),
            smsBalance = o.optDouble("smsBalance", 100.0),
        )
    }
}

fun exampleSystems(): List<StubSystem> = listOf(
    StubSystem("0771234567", "1234", "key-one", "0771234567", listOf("0521111111"), null, true, 500.0, "2099-12-31 23:59:59", 50.0),
    StubSystem("0779876543", "abcd", "key-two", "0779876543", emptyList(), "0779876543", false, 20.0, "2020-01-01", 5.0),
)

/** Usage: YemotStubKt [port] [systems.json] (any order). Defaults: port 8777, the example systems. */
fun main(args: Array<String>) {
    val port = args.firstOrNull { a -> a.all { it.isDigit() } }?.toInt() ?: 8777
    val systems = args.firstOrNull { a -> !a.all { it.isDigit() } }?.let { readSystems(File(it)) } ?: exampleSystems()
    val stub = YemotStub(systems, port).start()
    Runtime.getRuntime().addShutdownHook(Thread { stub.stop() })
    println("Yemot stand-in (not the real service) at ${stub.baseUrl}")
    println("Run the app with -Dyemot.baseUrl=${stub.baseUrl}")
    systems.forEach {
        println("  system ${it.number}  password ${it.password}  apiKey ${it.apiKey}  main ${it.mainNumber}" +
            "  approved ${it.otherApproved}  smsLockedId ${it.smsLockedId}  allowText ${it.allowText}  smsBalance ${it.smsBalance}")
    }
    println("Expire all login tokens: curl -X POST http://127.0.0.1:${stub.port}/stub/expire-tokens")
    println("Make an SMS arrive: curl -X POST http://127.0.0.1:${stub.port}/stub/arrive " +
        "-d '{\"system\":\"${systems.first().number}\",\"source\":\"0501234567\",\"message\":\"hello\"}'")
}
