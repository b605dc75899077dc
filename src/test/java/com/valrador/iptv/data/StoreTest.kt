/*
 * Checks Store, the app's persisted settings, under Robolectric: favourites, recent history,
 * playback positions, series bookmarks, the PIN, defaults and saved profiles. Each test writes
 * through one Store and often reads back through a fresh Store(ctx), which shows the value reached
 * shared storage and is not only held in memory. Accounts a and b differ only in name and server
 * URL, so the assertions show which fields a per-account lookup uses.
 */
package com.valrador.iptv.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val store = Store(ctx)
    private val a = Account("A", "http://a", "u", "p")
    private val b = Account("B", "http://b", "u", "p")
    /**
     * Minimal Media whose name and image come from the id, e.g. media("7") has name "n7" and image
     * "i7"; kind defaults to VOD.
     */
    private fun media(id: String, kind: Kind = Kind.VOD) = Media(kind, id, "n$id", "i$id")

    /**
     * toggleFav returns true when it adds and false when it removes.
     */
    @Test fun favouritesAreKeptPerAccountAndToggleReturnsTheNewState() {
        val m = Media(Kind.LIVE, "5", "Ch", "img", "3", true, 4, "ts", "7.5", 99L, "http://s/5", "News")
        assertTrue(store.toggleFav(a, m))
        // A fresh Store gives back the full Media with every field equal, so all twelve fields are
        // stored.
        assertEquals(listOf(m), Store(ctx).favorites(a))
        // A renamed copy of the account still sees the favourite, so the account's name plays no
        // part in the lookup.
        assertTrue(store.isFav(a.copy(name = "renamed"), m))
        assertFalse(store.isFav(b, m))
        assertFalse(store.isFav(a, m.copy(kind = Kind.VOD)))
        // A copy with another name removes the stored item, so removal matches by kind and id and
        // not by name.
        assertFalse(store.toggleFav(a, m.copy(name = "other name")))
        assertEquals(emptyList<Media>(), store.favorites(a))
    }

    /**
     * 61 adds exceed the cap of 60, which drops "1". Re-adding "30" moves it to the front without
     * a second copy, so the list is 30, 61, 60, … 31, 29, … 2.
     */
    @Test fun recentIsNewestFirstWithoutDuplicatesAndCapped() {
        (1..61).forEach { store.addRecent(a, media("$it")) }
        store.addRecent(a, media("30"))
        val ids = store.recent(a).map { it.id }
        assertEquals(60, ids.size)
        assertEquals(listOf("30", "61", "60"), ids.take(3))
        assertEquals("2", ids.last())
        assertEquals(emptyList<Media>(), store.recent(b))
        store.clearHistory(a)
        assertEquals(emptyList<Media>(), store.recent(a))
    }

    /**
     * Progress is position / duration: 30 000 / 120 000 = 0.25. A position past the end gives 1,
     * and a duration of 0 gives null.
     */
    @Test fun positionsAndProgressPerItem() {
        val m = media("1")
        assertNull(store.progress(m))
        store.savePosition(m, 30_000, 120_000)
        assertEquals(30_000L, store.position(m))
        assertEquals(0.25f, store.progress(m))
        // Positions are keyed by kind as well as id, so an EPISODE with id "1" reads the default
        // 0.
        assertEquals(0L, store.position(media("1", Kind.EPISODE)))
        store.savePosition(m, 200_000, 120_000)
        assertEquals(1f, store.progress(m))
        store.savePosition(m, 5_000, 0)
        assertNull(store.progress(m))
        store.clearPosition(m)
        assertEquals(0L, store.position(m))
    }

    /**
     * Series keys are plain strings. introEnd keeps 0 as a real value, separate from unset, and
     * null clears it.
     */
    @Test fun lastEpisodeAndIntroMarkPerSeries() {
        assertNull(store.lastEp("SERIES:9"))
        store.saveLastEp("SERIES:9", 2, 5)
        assertEquals(2 to 5, store.lastEp("SERIES:9"))
        assertNull(store.introEnd("SERIES:9"))
        store.setIntroEnd("SERIES:9", 0)
        assertEquals(0L, store.introEnd("SERIES:9"))
        store.setIntroEnd("SERIES:9", null)
        assertNull(store.introEnd("SERIES:9"))
    }

    /**
     * pinEnabled follows whether a PIN is set, and the PIN persists across Store instances.
     */
    @Test fun pinEnabledFollowsThePin() {
        assertFalse(store.pinEnabled)
        store.pin = "1234"
        assertTrue(Store(ctx).pinEnabled)
        store.pin = null
        assertFalse(store.pinEnabled)
    }

    /**
     * deviceId is 12 uppercase hex characters. It is created once and then read back unchanged by
     * a new Store.
     */
    @Test fun defaultsAndAStableDeviceId() {
        assertEquals(3, store.themeIndex)
        assertEquals("IPTVPlayer/1.0 (Linux; Android)", store.userAgent)
        assertEquals("ts", store.liveFormat)
        val id = store.deviceId
        assertTrue(id.matches(Regex("[0-9A-F]{12}")))
        assertEquals(id, Store(ctx).deviceId)
    }

    /**
     * Saving an account with the same server and user replaces the old entry in its own slot: A2
     * stays ahead of b instead of moving to the end.
     */
    @Test fun profilesReplaceTheSameServerAndUserAndLastIsRemembered() {
        store.saveProfile(a)
        store.saveProfile(b)
        store.saveProfile(a.copy(name = "A2", pass = "q"))
        assertEquals(listOf(a.copy(name = "A2", pass = "q"), b), store.profiles())
        store.deleteProfile(b)
        assertEquals(listOf("A2"), store.profiles().map { it.name })
        // An account with the fifth argument true, an empty name, user and password, still
        // round-trips through setLast; setLast(null) clears it.
        val m3u = Account("", "http://list/x.m3u", "", "", true)
        store.setLast(m3u)
        assertEquals(m3u, Store(ctx).last)
        store.setLast(null)
        assertNull(store.last)
    }
}
