/*
 * Checks `M3uSource.parse` on small playlists. Each EXTINF line supplies a channel's name, logo
 * and group for the next URL line. Channel ids are positions in the channel list, and categories
 * list each group once in first-seen order, with a default group for channels that name none.
 */
package com.valrador.iptv.data

import org.junit.Assert.assertEquals
import org.junit.Test

class M3uSourceTest {
    @Test fun parseReadsAttributesAndCollectsGroupsInFirstSeenOrder() {
        // Blank lines are skipped and a lowercase #extinf is accepted. The channel without a
        // group-title gets the default group "عام", which also becomes the last category.
        val pl = M3uSource.parse("""
            #EXTM3U
            #EXTINF:-1 tvg-logo="http://l/a.png" group-title="News",Al Jazeera
            http://s/1.ts

            #EXTINF:-1 group-title="Sport",Sport 1
            http://s/2.ts
            #extinf:-1 group-title="News",BBC
            http://s/3.ts
            #EXTINF:-1,No Group
            http://s/4.ts
        """.trimIndent())
        assertEquals(listOf(
            Media(Kind.LIVE, "0", "Al Jazeera", "http://l/a.png", url = "http://s/1.ts", group = "News"),
            Media(Kind.LIVE, "1", "Sport 1", "", url = "http://s/2.ts", group = "Sport"),
            Media(Kind.LIVE, "2", "BBC", "", url = "http://s/3.ts", group = "News"),
            Media(Kind.LIVE, "3", "No Group", "", url = "http://s/4.ts", group = "عام"),
        ), pl.channels)
        assertEquals(listOf("News", "Sport", "عام").map { Category(it, it) }, pl.categories)
    }

    @Test fun urlLinesWithoutExtinfAreNamedByPositionAndGetNoCategory() {
        val pl = M3uSource.parse("""
            rtmp://before-anything/0
            http://bare/1
            #EXTINF:-1 group-title="Kids",Toons
            #EXTVLCOPT:http-user-agent=x
            rtp://kids/2
            udp://bare/3
        """.trimIndent())
        assertEquals(listOf(
            Media(Kind.LIVE, "0", "قناة 1", "", url = "http://bare/1"),
            Media(Kind.LIVE, "1", "Toons", "", url = "rtp://kids/2", group = "Kids"),
            Media(Kind.LIVE, "2", "قناة 3", "", url = "udp://bare/3"),
        ), pl.channels)
        // Channels without an EXTINF have no group and add no category, so only "Kids" appears.
        assertEquals(listOf(Category("Kids", "Kids")), pl.categories)
    }
}
