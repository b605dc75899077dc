/*
 * Wraps a set of server-side RPC calls that report device activity, check activation codes, fetch
 * stream accounts and contact details, and let an admin list or block devices. Each public suspend
 * function moves to the IO dispatcher, returns null (or false) at once when SupabaseConfig.enabled
 * is off, builds a JSON body of p_-prefixed parameters, sends it through rpcRequest on the shared
 * Net.client, and parses the reply. Any non-success HTTP status or thrown exception, including
 * network and JSON parse errors, collapses into the same null or false, so callers cannot tell a
 * disabled service from an unreachable or malformed one. No state is kept between calls.
 */
package com.valrador.iptv.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Device monitoring and activation. Every call is a Supabase RPC ([rpcRequest]).
 */
object DeviceMonitor {

    /** POST to Supabase `/rest/v1/rpc/<name>` with the API key headers. */
    internal fun rpcRequest(name: String, body: JSONObject): Request =
        Request.Builder()
            .url(SupabaseConfig.url.trimEnd('/') + "/rest/v1/rpc/" + name)
            .header("apikey", SupabaseConfig.key)
            .header("Authorization", "Bearer " + SupabaseConfig.key)
            .header("Content-Type", "application/json")
            .post(body.toString().toRequestBody(JSON))
            .build()

    /**
     * Media type for every request body; it is set when the object initializes, so it exists
     * before rpcRequest can first be called.
     */
    private val JSON = "application/json".toMediaType()

    suspend fun ping(
        deviceId: String,
        codeHash: String?,
        version: String,
        platform: String,
    ): Boolean? {
        return withContext(Dispatchers.IO) {
            // Skipping here avoids any network traffic when the service is not configured.
            if (!SupabaseConfig.enabled) return@withContext null
            try {
                // A missing code hash is sent as an empty string, so the server always receives
                // all four parameters.
                val body = JSONObject()
                    .put("p_device_id", deviceId)
                    .put("p_code_hash", codeHash ?: "")
                    .put("p_version", version)
                    .put("p_platform", platform)
                Net.client.newCall(rpcRequest("heartbeat", body)).execute().use { r ->
                    if (!r.isSuccessful) return@withContext null
                    // True only when the trimmed body equals "true" ignoring case; "false", "1" or
                    // any other text gives false, and a missing body also gives false because the
                    // nullable equals returns false for null.
                    r.body?.string()?.trim().equals("true", ignoreCase = true)
                }
            } catch (_: Exception) {
                null
            }
        }
    }

    /**
     * Checks an activation code by its hash. Returns null if monitoring is
     * disabled or the call fails, an [ActivateResult] otherwise.
     */
    suspend fun activate(codeHash: String, deviceId: String): ActivateResult? {
        return withContext(Dispatchers.IO) {
            if (!SupabaseConfig.enabled) return@withContext null
            try {
                val body = JSONObject()
                    .put("p_code_hash", codeHash)
                    .put("p_device_id", deviceId)
                Net.client.newCall(rpcRequest("activate", body)).execute().use { r ->
                    if (!r.isSuccessful) return@withContext null
                    // An empty or absent body makes JSONObject throw, which the catch below turns
                    // into null.
                    val j = JSONObject(r.body?.string() ?: "")
                    // A missing "reason" defaults to "invalid"; optString returns an empty string
                    // for absent keys, so blank name or end_date become null.
                    ActivateResult(
                        j.optBoolean("ok", false),
                        j.optString("reason", "invalid"),
                        j.optString("name").takeIf { it.isNotBlank() },
                        j.optString("end_date").takeIf { it.isNotBlank() },
                    )
                }
            } catch (_: Exception) {
                null
            }
        }
    }

    /**
     * Fetches the stream account for this code as a ready-to-use [Account],
     * or null if it can't be fetched.
     */
    suspend fun getPlaylist(codeHash: String, deviceId: String): Account? {
        return withContext(Dispatchers.IO) {
            if (!SupabaseConfig.enabled) return@withContext null
            try {
                val body = JSONObject()
                    .put("p_code_hash", codeHash)
                    .put("p_device_id", deviceId)
                Net.client.newCall(rpcRequest("get_playlist", body)).execute().use { r ->
                    if (!r.isSuccessful) return@withContext null
                    val j = JSONObject(r.body?.string() ?: "")
                    // A reply without ok=true yields null even on HTTP success.
                    if (!j.optBoolean("ok", false)) return@withContext null
                    // Any type other than "m3u" (matched ignoring case), including a missing one,
                    // is handled as "xtream".
                    val type = j.optString("type", "xtream")
                    val url = j.optString("url").trim()
                    if (url.isBlank()) return@withContext null
                    if (type.equals("m3u", ignoreCase = true)) {
                        // The m3u form passes only the URL, with empty strings for the other text
                        // arguments and a trailing true; the other form fills the third and fourth
                        // arguments from username and password.
                        Account("", url, "", "", true)
                    } else {
                        Account("", url.trimEnd(),
                            j.optString("username"), j.optString("password"))
                    }
                }
            } catch (_: Exception) {
                null
            }
        }
    }

    /** Seller contact (WhatsApp/web/Telegram URL), or null. */
    suspend fun getContact(): String? {
        return withContext(Dispatchers.IO) {
            if (!SupabaseConfig.enabled) return@withContext null
            try {
                Net.client.newCall(rpcRequest("get_contact", JSONObject())).execute().use { r ->
                    if (!r.isSuccessful) return@withContext null
                    val j = JSONObject(r.body?.string() ?: "")
                    val wa = j.optString("whatsapp").trim()
                    val web = j.optString("web").trim()
                    val tg = j.optString("telegram").trim()
                    // Prefer WhatsApp, then website, then Telegram.
                    when {
                        wa.isNotBlank() ->
                            if (wa.startsWith("http")) wa
                            else "https://wa.me/" + wa.filter { it.isDigit() }
                        web.isNotBlank() -> web
                        tg.isNotBlank() ->
                            if (tg.startsWith("http")) tg
                            else "https://t.me/${tg.removePrefix("@")}"
                        else -> null
                    }
                }
            } catch (_: Exception) {
                null
            }
        }
    }

    /** Free-trial days left for this device, or null if it can't be read. */
    suspend fun trialDaysLeft(deviceId: String): Int? {
        return withContext(Dispatchers.IO) {
            if (!SupabaseConfig.enabled) return@withContext null
            try {
                val body = JSONObject().put("p_device_id", deviceId)
                Net.client.newCall(rpcRequest("trial_days_left", body)).execute().use { r ->
                    if (!r.isSuccessful) return@withContext null
                    // The body must be a plain integer after trimming, such as "7\n" giving 7;
                    // anything else, or no body, gives null.
                    r.body?.string()?.trim()?.toIntOrNull()
                }
            } catch (_: Exception) {
                null
            }
        }
    }

    // ── Admin ──
    suspend fun listDevices(secret: String): List<Device>? {
        return withContext(Dispatchers.IO) {
            if (!SupabaseConfig.enabled) return@withContext null
            try {
                val body = JSONObject().put("p_secret", secret)
                Net.client.newCall(rpcRequest("admin_devices", body)).execute().use { r ->
                    if (!r.isSuccessful) return@withContext null
                    // The reply must be a JSON array; any other shape throws and returns null.
                    val arr = JSONArray(r.body?.string() ?: "")
                    (0 until arr.length()).mapNotNull { i ->
                        val o = arr.optJSONObject(i) ?: return@mapNotNull null
                        // Missing "blocked" reads as false and missing epoch fields read as 0.
                        Device(
                            o.s("device_id"),
                            o.s("code_hash"),
                            o.s("app_version"),
                            o.s("platform"),
                            o.optBoolean("blocked", false),
                            o.optLong("first_epoch", 0),
                            o.optLong("last_epoch", 0),
                        )
                    }
                }
            } catch (_: Exception) {
                null
            }
        }
    }

    /**
     * Unlike the other calls this returns false, not null, when monitoring is disabled or the call
     * fails.
     */
    suspend fun setBlocked(secret: String, deviceId: String, blocked: Boolean): Boolean {
        return withContext(Dispatchers.IO) {
            if (!SupabaseConfig.enabled) return@withContext false
            try {
                val body = JSONObject()
                    .put("p_secret", secret)
                    .put("p_device_id", deviceId)
                    .put("p_blocked", blocked)
                // Success is judged from the HTTP status alone; the response body is never read.
                Net.client.newCall(rpcRequest("admin_block", body)).execute()
                    .use { it.isSuccessful }
            } catch (_: Exception) {
                false
            }
        }
    }
}
