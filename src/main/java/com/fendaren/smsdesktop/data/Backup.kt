package com.fendaren.smsdesktop.data

import org.json.JSONArray
import org.json.JSONObject

/** Export/import of the local message history as JSON. Accounts are matched
 *  by main number, or else by display name, in the importing device's list. */
object Backup {

    fun export(accounts: List<YemotAccount>, messages: List<SmsMessage>): String {
        val byId = accounts.associateBy { it.id }
        val arr = JSONArray()
        for (m in messages) {
            // Messages whose account is not in the list are left out of the export.
            val acc = byId[m.accountId] ?: continue
            // Null remoteDate and statusDetail are written as JSON null so parse restores them as
            // null.
            arr.put(JSONObject()
                .put("account", acc.name)
                .put("accountNumber", acc.mainNumber ?: "")
                .put("direction", m.direction.name)
                .put("peer", m.peer)
                .put("ourNumber", m.ourNumber)
                .put("body", m.body)
                .put("remoteDate", m.remoteDate ?: JSONObject.NULL)
                .put("timestamp", m.timestamp)
                .put("status", m.status.name)
                .put("statusDetail", m.statusDetail ?: JSONObject.NULL))
        }
        return JSONObject()
            .put("format", "yemot-sms-backup")
            .put("version", 1)
            .put("exportedAt", System.currentTimeMillis())
            .put("messages", arr)
            .toString()
    }

    /** Returns the parsed messages and how many were skipped because their
     *  account isn't configured here. */
    fun parse(json: String, accounts: List<YemotAccount>): Pair<List<SmsMessage>, Int> {
        val root = JSONObject(json)
        // Anything without this format tag throws IllegalArgumentException.
        require(root.optString("format") == "yemot-sms-backup") { "הקובץ אינו גיבוי של SMS ימות" }
        val arr = root.getJSONArray("messages")
        val out = mutableListOf<SmsMessage>()
        var skipped = 0
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // Match by the main (line) number; fall back to the display name.
            val acc = accounts.firstOrNull {
                // A blank main number never matches, so entries exported with "" fall back to the
                // name match.
                !it.mainNumber.isNullOrBlank() && it.mainNumber == o.optString("accountNumber")
            } ?: accounts.firstOrNull { it.name == o.optString("account") }
            if (acc == null) { skipped++; continue }
            // An unknown status becomes NONE; an unknown direction becomes IN.
            val restoredStatus = runCatching { SendStatus.valueOf(o.optString("status")) }
                .getOrDefault(SendStatus.NONE)
            // Messages still SCHEDULED or SENDING at export come back as FAILED, and every
            // imported message is marked read. The thread (our number) is kept only for splitByNumber
            // accounts.
            out += SmsMessage(
                accountId = acc.id,
                direction = runCatching { Direction.valueOf(o.optString("direction")) }.getOrDefault(Direction.IN),
                peer = o.optString("peer"),
                ourNumber = o.optString("ourNumber"),
                body = o.optString("body"),
                remoteDate = if (o.isNull("remoteDate")) null else o.optString("remoteDate"),
                timestamp = o.optLong("timestamp"),
                read = true,
                status = if (restoredStatus == SendStatus.SCHEDULED || restoredStatus == SendStatus.SENDING)
                    SendStatus.FAILED else restoredStatus,
                statusDetail = if (o.isNull("statusDetail")) null else o.optString("statusDetail"),
                thread = if (acc.splitByNumber) o.optString("ourNumber") else ""
            )
        }
        return out to skipped
    }
}
