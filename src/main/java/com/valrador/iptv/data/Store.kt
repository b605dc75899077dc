/*
 * Everything the app keeps between runs, in one SharedPreferences file. Lists (profiles,
 * favourites, history) are stored as JSON arrays; favourites and history are kept per account.
 */
package com.valrador.iptv.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class Store(ctx: Context) {
    private val p = ctx.getSharedPreferences("iptv", Context.MODE_PRIVATE)

    private fun str(k: String): String? = p.getString(k, null)
    private fun put(k: String, v: String?) = p.edit().putString(k, v).apply()

    /** Made once, then kept. */
    val deviceId: String
        get() = str("device_id") ?: UUID.randomUUID().toString().replace("-", "").take(12).uppercase()
            .also { put("device_id", it) }

    var activatedHash: String?
        get() = str("activated_hash")
        set(v) = put("activated_hash", v)

    // ── accounts ──
    private fun accJson(a: Account) = JSONObject().put("name", a.name).put("url", a.url)
        .put("user", a.user).put("pass", a.pass).put("m3u", a.isM3u)
    private fun accOf(o: JSONObject) = Account(o.s("name"), o.s("url"), o.s("user"), o.s("pass"), o.optBoolean("m3u"))
    private fun accKey(a: Account) = "${a.url}|${a.user}"

    val last: Account? get() = str("last")?.let { accOf(JSONObject(it)) }
    fun setLast(a: Account?) = put("last", a?.let { accJson(it).toString() })

    fun profiles(): List<Account> = arr("profiles").map { accOf(it) }
    fun saveProfile(a: Account) =
        putArr("profiles", listOf(accJson(a)) + arr("profiles").filter { accKey(accOf(it)) != accKey(a) })
    fun deleteProfile(a: Account) = putArr("profiles", arr("profiles").filter { accKey(accOf(it)) != accKey(a) })

    // ── favourites and history, per account ──
    private fun mediaJson(m: Media) = JSONObject().put("kind", m.kind.name).put("id", m.id).put("name", m.name)
        .put("image", m.image).put("number", m.number).put("archive", m.hasArchive)
        .put("archiveDuration", m.archiveDuration).put("ext", m.ext).put("rating", m.rating)
        .put("added", m.added).put("url", m.url).put("group", m.group)
    private fun mediaOf(o: JSONObject) = Media(Kind.valueOf(o.s("kind")), o.s("id"), o.s("name"), o.s("image"),
        o.s("number"), o.optBoolean("archive"), o.optInt("archiveDuration"), o.s("ext"), o.s("rating"),
        o.optLong("added"), o.s("url"), o.s("group"))

    private fun arr(k: String): List<JSONObject> =
        str(k)?.let { JSONArray(it) }?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } ?: emptyList()
    private fun putArr(k: String, l: List<JSONObject>) = put(k, JSONArray(l).toString())

    fun favorites(a: Account): List<Media> = arr("fav|" + accKey(a)).map { mediaOf(it) }
    fun isFav(a: Account, m: Media): Boolean = favorites(a).any { it.key == m.key }

    /** Adds or removes [m]; returns whether it is a favourite now. */
    fun toggleFav(a: Account, m: Media): Boolean {
        val list = favorites(a)
        val on = list.none { it.key == m.key }
        putArr("fav|" + accKey(a), (if (on) listOf(m) + list else list.filter { it.key != m.key }).map { mediaJson(it) })
        return on
    }

    /** Most recent first, one entry per item, at most 60. */
    fun recent(a: Account): List<Media> = arr("recent|" + accKey(a)).map { mediaOf(it) }
    fun addRecent(a: Account, m: Media) =
        putArr("recent|" + accKey(a), (listOf(m) + recent(a).filter { it.key != m.key }).take(60).map { mediaJson(it) })
    fun clearHistory(a: Account) = put("recent|" + accKey(a), null)

    // ── playback positions ──
    fun position(m: Media): Long = p.getLong("pos|" + m.key, 0L)
    fun savePosition(m: Media, posMs: Long, durMs: Long) {
        p.edit().putLong("pos|" + m.key, posMs).putLong("dur|" + m.key, durMs).apply()
    }
    fun clearPosition(m: Media) = p.edit().remove("pos|" + m.key).remove("dur|" + m.key).apply()

    /** Watched fraction, or null when nothing was watched yet. */
    fun progress(m: Media): Float? {
        val pos = position(m)
        val dur = p.getLong("dur|" + m.key, 0L)
        return if (pos > 0 && dur > 0) (pos.toFloat() / dur).coerceIn(0f, 1f) else null
    }

    /** Season and episode positions of the last episode played in a series. */
    fun lastEp(seriesKey: String): Pair<Int, Int>? =
        str("lastep|$seriesKey")?.split(',')?.let { Pair(it[0].toInt(), it[1].toInt()) }
    fun saveLastEp(seriesKey: String, season: Int, episode: Int) = put("lastep|$seriesKey", "$season,$episode")

    /** Where a series' intro ends (ms), marked in the player. */
    fun introEnd(seriesKey: String): Long? = p.getLong("intro|$seriesKey", -1L).takeIf { it >= 0 }
    fun setIntroEnd(seriesKey: String, ms: Long?) =
        if (ms == null) p.edit().remove("intro|$seriesKey").apply() else p.edit().putLong("intro|$seriesKey", ms).apply()

    // ── protection ──
    var pin: String?
        get() = str("pin")
        set(v) = put("pin", v)
    val pinEnabled: Boolean get() = pin != null
    var lockAdult: Boolean
        get() = p.getBoolean("lock_adult", false)
        set(v) = p.edit().putBoolean("lock_adult", v).apply()

    // ── look and brand ──
    var themeIndex: Int
        get() = p.getInt("theme", 3)
        set(v) = p.edit().putInt("theme", v).apply()
    var brandName: String
        get() = str("brand_name").orEmpty()
        set(v) = put("brand_name", v)
    var brandLogo: String
        get() = str("brand_logo").orEmpty()
        set(v) = put("brand_logo", v)
    var brandAccent: Long
        get() = p.getLong("brand_accent", 0L)
        set(v) = p.edit().putLong("brand_accent", v).apply()
    var brandLive: String
        get() = str("brand_live").orEmpty()
        set(v) = put("brand_live", v)
    var lastMsgId: Int
        get() = p.getInt("last_msg", 0)
        set(v) = p.edit().putInt("last_msg", v).apply()

    // ── playback settings ──
    var userAgent: String
        get() = str("user_agent") ?: "IPTVPlayer/1.0 (Linux; Android)"
        set(v) = put("user_agent", v)
    var liveFormat: String
        get() = str("live_format") ?: "ts"
        set(v) = put("live_format", v)
    var listView: Boolean
        get() = p.getBoolean("list_view", false)
        set(v) = p.edit().putBoolean("list_view", v).apply()
}
