/*
 * Decides whether an activation code is usable by hashing it and matching the hash against entries
 * downloaded as JSON. fetchEntries runs first on the IO dispatcher and returns the entries, or
 * null if the download or parse fails. The caller then passes that list, hash(code) and a device
 * id to evaluate. Both sides are normalized beforehand, so every comparison is an exact string
 * match.
 */
package com.valrador.iptv.data

import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONObject

/**
 * Code activation: a code is checked by its SHA-256 hash against the entries of a
 * remote codes.json, with an optional expiry date and optional device lock.
 */
object Activation {

    /** A setting (system property iptv.codes.url); the given address is its default. */
    val URL: String
        get() = System.getProperty("iptv.codes.url") ?: "https://raw.githubusercontent.com/example-owner/example-repo/main/codes.json"

    data class Entry(
        val hash: String,
        val exp: String,              // "YYYY-MM-DD" or ""
        val devices: List<String>,    // uppercase device ids; empty = any
    )

    /** SHA-256 of the trimmed, uppercased code; lowercase hex. */
    fun hash(code: String): String {
        /**
         * Normalizing first makes " abc" and "ABC" give the same hash, and the hex digits come out
         * lowercase like the stored hashes.
         */
        val s = code.trim().uppercase()
        return MessageDigest.getInstance("SHA-256")
            .digest(s.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    /** codes.json from the configured repo. Returns null on failure. */
    suspend fun fetchEntries(): List<Entry>? = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url(URL)
                .header("Cache-Control", "no-cache")
                .build()
            // A non-2xx status yields null, while a valid body without a "codes" array yields an
            // empty list, so a failed fetch stays distinct from having no codes.
            Net.client.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return@withContext null
                val body = r.body?.string().orEmpty()
                val arr = JSONObject(body).optJSONArray("codes") ?: return@withContext emptyList()
                val out = ArrayList<Entry>(arr.length())
                for (i in 0 until arr.length()) {
                    val o = arr.opt(i)
                    // Each element is either an object carrying hash, exp and devices, or a bare
                    // value that is used as the hash itself.
                    when (o) {
                        is JSONObject -> {
                            val h = o.optString("hash").trim().lowercase()
                            if (h.isBlank()) continue
                            // Blank device ids are dropped, so a devices array holding only blanks
                            // leaves the entry unlocked.
                            val devs = o.optJSONArray("devices")?.let { da ->
                                (0 until da.length()).map { da.optString(it).trim().uppercase() }
                                    .filter { it.isNotBlank() }
                            } ?: emptyList()
                            out.add(Entry(h, o.optString("exp").trim(), devs))
                        }
                        // null entries are skipped; any other value is a plain hash with no expiry or device lock
                        null, JSONObject.NULL -> {}
                        else -> {
                            val h = o.toString().trim().lowercase()
                            if (h.isNotBlank()) out.add(Entry(h, "", emptyList()))
                        }
                    }
                }
                out
            }
        } catch (e: Exception) {
            null
        }
    }

    enum class Result { VALID, INVALID, EXPIRED, DEVICE_BLOCKED, OFFLINE }

    fun evaluate(entries: List<Entry>, codeHash: String, deviceId: String): Result {
        // Only the first entry with a matching hash counts. Expiry is checked before the device
        // lock, so an expired code used on an unlisted device reports EXPIRED.
        val e = entries.firstOrNull { it.hash == codeHash } ?: return Result.INVALID
        if (e.exp.isNotBlank() && isExpired(e.exp)) return Result.EXPIRED
        if (e.devices.isNotEmpty() && deviceId.uppercase() !in e.devices) return Result.DEVICE_BLOCKED
        return Result.VALID
    }

    /** A code is valid through its exp date. Unparseable -> not expired. */
    private fun isExpired(exp: String): Boolean = try {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }
        val d = sdf.parse(exp)
        if (d == null) false
        else {
            // Adding one day to midnight of the exp date, in the default time zone, keeps the code
            // valid through that whole day; it expires at the following midnight.
            val cal = Calendar.getInstance().apply { time = d; add(Calendar.DAY_OF_MONTH, 1) }
            System.currentTimeMillis() >= cal.timeInMillis
        }
    } catch (e: Exception) {
        false
    }
}
