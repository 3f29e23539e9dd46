package com.fendaren.smsdesktop.data

import com.sun.jna.platform.win32.Crypt32Util
import java.util.Base64
import kotlin.text.Charsets

/**
 * Protects account secrets (API key / password / token) before they are stored.
 * On Windows the value is encrypted with the OS user's DPAPI key
 * (decryptable only on this machine by this user); elsewhere it falls back to plain
 * Base64 so the app still works off-Windows. Already-sealed values pass through.
 */
object Secrets {
    private const val DPAPI = "dpapi:"
    private const val PLAIN = "b64:"
    private val isWindows = System.getProperty("os.name").orEmpty().startsWith("Windows")

    fun seal(value: String?): String? {
        // Prefixed values are returned unchanged, so sealing twice never double-wraps. Null and
        // empty stay as they are.
        if (value.isNullOrEmpty() || value.startsWith(DPAPI) || value.startsWith(PLAIN)) return value
        // If DPAPI throws, the value is still stored, but only Base64-encoded under the "b64:"
        // prefix.
        return runCatching {
            if (isWindows) {
                DPAPI + Base64.getEncoder().encodeToString(
                    Crypt32Util.cryptProtectData(value.toByteArray(Charsets.UTF_8)),
                )
            } else {
                PLAIN + Base64.getEncoder().encodeToString(value.toByteArray(Charsets.UTF_8))
            }
        }.getOrDefault(PLAIN + Base64.getEncoder().encodeToString(value.toByteArray(Charsets.UTF_8)))
    }

    /**
     * Any failure, such as a DPAPI blob sealed by another user or machine or malformed Base64,
     * yields "" instead of an exception.
     */
    fun open(value: String?): String? = runCatching {
        when {
            value == null -> null
            value.startsWith(DPAPI) ->
                String(Crypt32Util.cryptUnprotectData(Base64.getDecoder().decode(value.removePrefix(DPAPI))), Charsets.UTF_8)
            value.startsWith(PLAIN) ->
                String(Base64.getDecoder().decode(value.removePrefix(PLAIN)), Charsets.UTF_8)
            else -> value // unprefixed value is returned unchanged
        }
    }.getOrDefault("")
}

fun YemotAccount.decrypted(): YemotAccount = copy(
    apiKey = Secrets.open(apiKey).orEmpty(),
    password = Secrets.open(password),
    sessionToken = Secrets.open(sessionToken),
)

fun YemotAccount.sealed(): YemotAccount = copy(
    apiKey = Secrets.seal(apiKey).orEmpty(),
    password = Secrets.seal(password),
    sessionToken = Secrets.seal(sessionToken),
)
