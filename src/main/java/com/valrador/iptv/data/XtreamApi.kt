/*
 * Wraps one account's Xtream‑Codes style player_api.php server. Every query goes through call,
 * which adds the account's username and password, an optional action and extra parameters, fetches
 * the URL on the IO dispatcher and can keep the raw body keyed by the full URL. The public methods
 * parse those bodies with org.json into Category, Media, MovieInfo, SeriesInfo and EpgEntry
 * values, filling missing fields with defaults or with values already on the Media passed in.
 * Playback and timeshift links are built locally with no request, with the credentials encoded
 * into the path. Cached bodies stay until clearCache is called.
 */
package com.valrador.iptv.data

import android.util.Base64
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** يتحدث مع player_api.php في Xtream‑Codes مباشرة. */
class XtreamApi(private val acc: Account) {
    private val base = acc.url.trim().trimEnd('/')
    // كاش للردود من السيرفر، مفتاحه = رابط الطلب الكامل.
    // يُمسح يدوياً عند التحديث (clearCache).
    private val cache = ConcurrentHashMap<String, String>()
    /**
     * Nothing else ever evicts entries, so a refresh must call this first to see new server data.
     */
    fun clearCache() = cache.clear()

    /**
     * Returns the raw body text, throwing AuthException on 401 or 403 and IOException on a bad
     * base URL or any other non‑success status; a cache hit returns before any network I/O.
     */
    private suspend fun call(action: String?, params: Map<String, String> = emptyMap(),
                             useCache: Boolean = true): String =
        withContext(Dispatchers.IO) {
            // toHttpUrlOrNull gives null for a malformed or non‑http(s) base, which becomes the
            // IOException; addQueryParameter percent‑encodes the credentials.
            val b = "$base/player_api.php".toHttpUrlOrNull()?.newBuilder()?.addQueryParameter("username", acc.user)
                ?.addQueryParameter("password", acc.pass) ?: throw IOException("رابط السيرفر غير صالح")
            // A null action is used by login and requests the plain account info response.
            action?.let { b.addQueryParameter("action", it) }
            params.forEach { (k, v) -> b.addQueryParameter(k, v) }
            val url = b.build()
            // The key holds credentials, action and every parameter, so each category, stream or
            // info request is cached separately.
            val key = url.toString()
            if (useCache) cache[key]?.let { return@withContext it }
            val req = Request.Builder().url(url).header("User-Agent", Session.store.userAgent).build()
            Net.client.newCall(req).execute().use { resp ->
                if (resp.code == 401 || resp.code == 403) throw AuthException()
                if (!resp.isSuccessful) throw IOException("خطأ من السيرفر (HTTP ${resp.code})")
                // A missing body becomes an empty string; only successful responses reach this
                // point, so error bodies are never cached.
                val body = resp.body?.string().orEmpty()
                if (useCache) cache[key] = body
                return@use body
            }
        }

    /**
     * mapNotNull with optJSONObject skips elements that are not JSON objects.
     */
    internal fun objects(arr: JSONArray): List<JSONObject> = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
    /**
     * A body that is not a JSON array, including an empty one, yields an empty array, so the list
     * methods return empty lists instead of throwing.
     */
    internal fun array(text: String): JSONArray = try { JSONArray(text) } catch (e: JSONException) { JSONArray() }

    suspend fun login(): UserInfo {
        // The cache is bypassed so the account status is always fresh; a body that is not a JSON
        // object throws JSONException.
        val ui = JSONObject(call(null, useCache = false)).optJSONObject("user_info") ?: throw AuthException()
        // Only an auth value of exactly 1 counts as logged in; a missing field defaults to 0 and
        // fails.
        if (ui.optInt("auth", 0) != 1) throw AuthException()
        return UserInfo(ui.s("username"), ui.s("status"), ui.s("exp_date").toLongOrNull(),
            ui.s("max_connections"), ui.s("active_cons"))
    }

    suspend fun categories(kind: Kind): List<Category> {
        val act = when (kind) {
            // Every kind other than LIVE and VOD, EPISODE included, falls to the series action.
            Kind.LIVE -> "get_live_categories"; Kind.VOD -> "get_vod_categories"; else -> "get_series_categories"
        }
        return objects(array(call(act))).map {
            Category(it.s("category_id"), it.s("category_name"))
        }
    }

    suspend fun streams(kind: Kind, categoryId: String?): List<Media> {
        val act = when (kind) {
            Kind.LIVE -> "get_live_streams"; Kind.VOD -> "get_vod_streams"; else -> "get_series"
        }
        // With no category id the server is asked for every item of that kind.
        val params = if (categoryId != null) mapOf("category_id" to categoryId) else emptyMap()
        val raw = call(act, params)
        // The mapping runs on the Default dispatcher, keeping CPU work for large lists off the IO
        // pool.
        return withContext(Dispatchers.Default) {
            objects(array(raw)).map { o ->
                when (kind) {
                    Kind.LIVE -> Media(Kind.LIVE, o.s("stream_id"), o.s("name"),
                        o.s("stream_icon"), number = o.s("num"),
                        hasArchive = o.s("tv_archive").let { it == "1" || it == "true" },
                        archiveDuration = o.s("tv_archive_duration").toIntOrNull() ?: 0)
                    Kind.VOD -> Media(Kind.VOD, o.s("stream_id"), o.s("name"),
                        o.s("stream_icon"), ext = o.s("container_extension"),
                        rating = o.s("rating"), added = o.s("added").toLongOrNull() ?: 0L)
                    else -> Media(Kind.SERIES, o.s("series_id"), o.s("name"),
                        o.s("cover"), rating = o.s("rating"),
                        added = o.s("last_modified").toLongOrNull() ?: 0L)
                }
            }
        }
    }

    suspend fun vodInfo(m: Media): MovieInfo {
        val root = JSONObject(call("get_vod_info", mapOf("vod_id" to m.id)))
        // Missing info or movie_data objects become empty ones, so every field falls back instead
        // of throwing.
        val info = root.optJSONObject("info") ?: JSONObject()
        val mdata = root.optJSONObject("movie_data") ?: JSONObject()
        // Only the first backdrop entry is kept, or an empty string when there is none.
        val backdrop = info.optJSONArray("backdrop_path")?.optString(0).orEmpty()
        return MovieInfo(
            name = mdata.s("name").ifBlank { info.s("name").ifBlank { m.name } },
            plot = info.s("plot").ifBlank { info.s("description") },
            poster = info.s("movie_image").ifBlank { m.image },
            backdrop = backdrop,
            genre = info.s("genre"),
            cast = info.s("cast").ifBlank { info.s("actors") },
            director = info.s("director"),
            release = info.s("releasedate").ifBlank { info.s("release_date") },
            duration = info.s("duration"),
            rating = info.s("rating").ifBlank { m.rating },
            ext = mdata.s("container_extension").ifBlank { m.ext }
        )
    }

    suspend fun seriesInfo(s: Media): SeriesInfo {
        val root = JSONObject(call("get_series_info", mapOf("series_id" to s.id)))
        val info = root.optJSONObject("info") ?: JSONObject()
        val name = info.s("name").ifBlank { s.name }
        val cover = info.s("cover").ifBlank { s.image }
        val seasons = mutableListOf<Pair<String, List<Episode>>>()
        root.optJSONObject("episodes")?.let { eps ->
            eps.keys().asSequence().toList().sortedBy { it.toIntOrNull() ?: 0 }.forEach { season ->
                val arr = eps.optJSONArray(season) ?: return@forEach
                val list = objects(arr).map { e ->
                    val einfo = e.optJSONObject("info") ?: JSONObject()
                    val num = e.s("episode_num")
                    Episode(
                        media = Media(Kind.EPISODE, e.s("id"), "$name · S${season}E$num",
                            einfo.s("movie_image").ifBlank { cover },
                            ext = e.s("container_extension").ifBlank { "mp4" }),
                        num = num,
                        title = e.s("title"),
                        plot = einfo.s("plot"),
                        duration = einfo.s("duration")
                    )
                }.sortedBy { it.num.toIntOrNull() ?: 0 }
                // Seasons whose array yields no episodes are left out.
                if (list.isNotEmpty()) seasons.add(season to list)
            }
        }
        val backdrop = info.optJSONArray("backdrop_path")?.optString(0).orEmpty()
        return SeriesInfo(
            name = name,
            plot = info.s("plot"),
            cover = cover,
            backdrop = backdrop,
            genre = info.s("genre"),
            release = info.s("releaseDate").ifBlank { info.s("release_date") },
            rating = info.s("rating"),
            cast = info.s("cast"),
            seasons = seasons
        )
    }

    suspend fun shortEpg(streamId: String): List<EpgEntry> {
        // Limited to two entries and never cached, so the current listing is fetched again on
        // every call.
        val raw = call("get_short_epg", mapOf("stream_id" to streamId, "limit" to "2"), useCache = false)
        val arr = JSONObject(raw).optJSONArray("epg_listings") ?: return emptyList()
        return objects(arr).map { e ->
            EpgEntry(decode(e.s("title")),
                e.s("start_timestamp").toLongOrNull() ?: 0L,
                e.s("stop_timestamp").toLongOrNull() ?: 0L)
        }
    }

    /** برنامج كامل لقناة: يطلب get_simple_data_table (يُعيد كل الجدول المتاح، ليس أول برنامجين
     *  مثل get_short_epg). عناوينه/وصفه مرمّزة Base64. */
    suspend fun fullEpg(streamId: String): List<EpgEntry> {
        val raw = call("get_simple_data_table", mapOf("stream_id" to streamId), useCache = false)
        val arr = JSONObject(raw).optJSONArray("epg_listings") ?: return emptyList()
        return objects(arr).map { e ->
            EpgEntry(decode(e.s("title")),
                e.s("start_timestamp").toLongOrNull() ?: 0L,
                e.s("stop_timestamp").toLongOrNull() ?: 0L,
                decode(e.s("description")))
        }.filter { it.start > 0 && it.end > it.start }.sortedBy { it.start }
    }

    /** رابط التشغيل: live بالصيغة المعطاة، vod/series بامتداد الملف أو mp4 إن كان فارغاً. */
    fun streamUrl(m: Media, liveFormat: String): String {
        val u = enc(acc.user); val p = enc(acc.pass)
        return when (m.kind) {
            Kind.LIVE -> "$base/live/$u/$p/${m.id}.$liveFormat"
            Kind.VOD -> "$base/movie/$u/$p/${m.id}.${m.ext.ifBlank { "mp4" }}"
            else -> "$base/series/$u/$p/${m.id}.${m.ext.ifBlank { "mp4" }}"
        }
    }

    /** رابط أرشيف القناة (timeshift): يستخدم الصيغة القياسية لمشغّلات Xtream‑Codes.
     *  التوقيت بصيغة yyyy‑MM‑dd:HH‑mm. */
    fun archiveUrl(streamId: String, startSec: Long, durationMin: Int): String {
        val u = enc(acc.user); val p = enc(acc.pass)
        // Seconds become milliseconds for Date; the format uses the device's default time zone,
        // and Locale.ENGLISH keeps ASCII digits; startSec 0 in UTC gives "1970-01-01:00-00".
        val fmt = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.ENGLISH).format(Date(startSec * 1000))
        return "$base/timeshift/$u/$p/$durationMin/$fmt/$streamId.ts"
    }
    /**
     * URLEncoder form‑encodes spaces as '+', which a path would read literally, so they become
     * %20; a real '+' is already %2B, e.g. "a b+c" becomes "a%20b%2Bc".
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
    /**
     * Text that is not valid Base64 is returned unchanged.
     */
    private fun decode(s: String): String = try {
        String(Base64.decode(s, Base64.DEFAULT), Charsets.UTF_8)
    } catch (e: Exception) { s }
}

/*
 * Turns failures into Arabic messages for the user, and wraps suspending work in a Result so
 * callers get either a value or an error to show.
 */
/**
 * تُحوّل الأعطال الشائعة إلى رسالة عربية واضحة.
 */
fun Throwable.friendly(): String = when (this) {
    is AuthException -> "اسم المستخدم أو كلمة المرور غير صحيحة، أو الاشتراك منتهي."
    is UnknownHostException -> "تعذّر الوصول إلى السيرفر. تحقق من الرابط والاتصال بالإنترنت."
    is SocketTimeoutException -> "انتهت مهلة الاتصال بالسيرفر."
    is JSONException -> "رد السيرفر غير صالح. تأكد أنه سيرفر Xtream Codes."
    else -> message ?: "حدث خطأ غير متوقع"
}

/** يُغلّف أي فشل في Result مع الحفاظ على إلغاء الـ coroutines. */
suspend fun <T> attempt(block: suspend () -> T): Result<T> = try {
    Result.success(block())
} catch (c: CancellationException) {
    // Cancellation is rethrown rather than wrapped, so a cancelled coroutine still stops instead
    // of reporting a failure.
    throw c
} catch (e: Exception) {
    // Any other Exception becomes a failure; Errors are not caught.
    Result.failure(e)
}
