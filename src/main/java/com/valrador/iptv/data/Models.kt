/*
 * Plain data passed between the API clients, the store and the screens.
 */
package com.valrador.iptv.data

import okhttp3.OkHttpClient
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/** حساب: سيرفر Xtream (رابط + مستخدم + كلمة مرور) أو قائمة M3U. */
data class Account(val name: String, val url: String, val user: String, val pass: String, val isM3u: Boolean = false) {
    val label: String get() = name.ifBlank { if (isM3u) url.substringAfter("://").substringBefore('/') else user }
}

data class UserInfo(
    val username: String,
    val status: String,
    val expDate: Long?,
    val maxConnections: String,
    val activeConnections: String,
)

/** قناة أو فيلم أو مسلسل أو حلقة. */
data class Media(
    val kind: Kind,
    val id: String,
    val name: String,
    val image: String,
    val number: String = "",
    val hasArchive: Boolean = false,
    val archiveDuration: Int = 0,
    val ext: String = "",
    val rating: String = "",
    val added: Long = 0L,
    val url: String = "",
    val group: String = "",
) {
    /** One key per kind and id, used for favourites, history and positions. */
    val key: String get() = "${kind.name}:$id"
    val ratingValue: Double get() = rating.toDoubleOrNull() ?: 0.0
}

data class Category(val id: String, val name: String)

data class MovieInfo(
    val name: String,
    val plot: String,
    val poster: String,
    val backdrop: String,
    val genre: String,
    val cast: String,
    val director: String,
    val release: String,
    val duration: String,
    val rating: String,
    val ext: String,
)

data class ActivateResult(val ok: Boolean, val reason: String, val name: String?, val endDate: String?)

/** The one HTTP client every request goes through. */
object Net {
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
}

/** The field as text; "" when it is missing or JSON null. */
fun JSONObject.s(name: String): String = if (isNull(name)) "" else optString(name)
