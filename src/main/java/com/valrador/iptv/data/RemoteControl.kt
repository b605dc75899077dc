/*
 * Reads the owner's control record (get_control) from the owner backend.
 */
package com.valrador.iptv.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object RemoteControl {

    /** The control record, or null when the backend is off or the call fails. */
    suspend fun fetch(): Control? = withContext(Dispatchers.IO) {
        if (!SupabaseConfig.enabled) return@withContext null
        try {
            Net.client.newCall(DeviceMonitor.rpcRequest("get_control", JSONObject())).execute().use { r ->
                if (!r.isSuccessful) return@withContext null
                val j = JSONObject(r.body?.string() ?: "")
                Control(
                    j.optBoolean("enabled", true),
                    j.s("message"),
                    j.optInt("message_id", 0),
                    j.optInt("force_theme", -1),
                    j.optInt("min_version", 0),
                    j.optBoolean("require_code", false),
                    j.s("contact"),
                    j.s("support_email"),
                    j.s("brand_name"),
                    j.s("brand_logo"),
                    parseColors(j.s("brand_accent")).firstOrNull() ?: 0L,
                    j.s("brand_live"),
                )
            }
        } catch (_: Exception) {
            null
        }
    }

    /** "#RRGGBB" or "#AARRGGBB" colours, comma-separated, as ARGB values; bad parts are skipped. */
    fun parseColors(s: String): List<Long> = s.split(',').mapNotNull { part ->
        val hex = part.trim().removePrefix("#").removePrefix("0x")
        val v = if (hex.length == 6 || hex.length == 8) hex.toLongOrNull(16) else null
        if (v == null) null else if (hex.length == 6) v or 0xFF000000L else v
    }
}
