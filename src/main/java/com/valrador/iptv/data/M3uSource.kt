/*
 * Downloads an M3U playlist on the IO dispatcher with the session user agent, then turns each URL
 * line into a live Media entry. Each #EXTINF line holds a pending name, group and logo for the
 * next URL line, and groups are collected in first-seen order as categories.
 */
package com.valrador.iptv.data

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** يحلّل قائمة M3U عامة إلى قنوات مباشرة وفئاتها. */
object M3uSource {

    data class Playlist(val channels: List<Media>, val categories: List<Category>)

    suspend fun load(url: String): Playlist = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(url.trim())
            .header("User-Agent", Session.store.userAgent).build()
        /**
         * A non-success status throws IOException, and a missing body parses as empty text, which
         * gives an empty playlist.
         */
        Net.client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            parse(resp.body?.string().orEmpty())
        }
    }

    fun parse(text: String): Playlist {
        val channels = mutableListOf<Media>()
        val groups = linkedSetOf<String>()
        var name = ""; var group = ""; var logo = ""; var idx = 0
        text.lineSequence().forEach { raw ->
            val l = raw.trim()
            when {
                l.startsWith("#EXTINF", true) -> {
                    name = l.substringAfter(",", "").trim()
                    group = attr(l, "group-title").ifBlank { "عام" }
                    logo = attr(l, "tvg-logo")
                }
                l.isNotEmpty() && !l.startsWith("#") -> {
                    // A URL line with no pending attributes is kept only if it starts with http or
                    // a group has already been seen.
                    if (name.isNotBlank() || logo.isNotBlank() || groups.isNotEmpty() || l.startsWith("http")) {
                        idx++
                        val nm = name.ifBlank { "قناة $idx" }
                        channels += Media(
                            Kind.LIVE, (idx - 1).toString(), nm, logo, url = l
                        )
                        if (group.isNotBlank()) groups += group
                        // The group is blank only when no #EXTINF came before this line, and such
                        // a blank group never becomes a category.
                        channels[channels.lastIndex] = channels.last().copy(group = group)
                    }
                    // Clearing here stops one #EXTINF from labelling a later URL.
                    name = ""; group = ""; logo = ""
                }
            }
        }
        return Playlist(channels, groups.map { Category(it, it) })
    }

    private fun attr(line: String, key: String): String {
        val i = line.indexOf("""$key="""", ignoreCase = true)
        if (i < 0) return ""
        // Skips the key, the equals sign and the opening quote, so group-title found at index 10
        // starts at 23; an empty or unclosed value returns an empty string.
        val start = i + key.length + 2
        val end = line.indexOf('"', start)
        return if (end > start) line.substring(start, end) else ""
    }
}
