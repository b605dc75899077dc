/*
 * Tests the movie and series detail screens: resuming a film from its saved position or restarting
 * it, and continuing a series from its stored episode.
 */
package com.valrador.iptv.ui

import com.valrador.iptv.data.Kind
import com.valrador.iptv.data.Media
import com.valrador.iptv.data.Session
import org.junit.Assert.assertEquals
import org.junit.Test

class DetailTest : UiTest() {
    @Test fun movieResumesFromSavedPositionOrStartsOver() {
        loggedIn()
        val chase = Media(Kind.VOD, "201", "Stub Chase", "")
        // 65 000 ms is shown on the resume button as 1:05.
        Session.store.savePosition(chase, 65_000, 6_480_000)
        start()
        click("الأفلام")
        click("Stub Chase")
        see("A courier races across the city.")
        click("استئناف من 1:05")
        assertEquals(listOf("Stub Chase") to 0, playerStarted())
        assertEquals("mp4", Session.queue.single().ext)
        // Starting over resets the saved position to 0.
        click("تشغيل من البداية")
        playerStarted()
        assertEquals(0L, Session.store.position(chase))
    }

    @Test fun seriesContinuesLastEpisodeAndRemembersTheNextOne() {
        loggedIn()
        // Stored indexes start at 0, so (1, 1) shows as season 2, episode 2.
        Session.store.saveLastEp("SERIES:301", 1, 1)
        start()
        click("المسلسلات")
        click("Stub Harbour")
        click("▶ تابع من الموسم 2 — الحلقة 2")
        assertEquals(listOf("Stub Harbour · S2E1", "Stub Harbour · S2E2") to 1, playerStarted())
        click("Arrival")
        // Playing S1E1 stores (0, 0), and the continue button then names season 1, episode 1.
        assertEquals(listOf("Stub Harbour · S1E1", "Stub Harbour · S1E2", "Stub Harbour · S1E3") to 0, playerStarted())
        assertEquals(0 to 0, Session.store.lastEp("SERIES:301"))
        returnFromPlayer()
        see("▶ تابع من الموسم 1 — الحلقة 1")
    }
}
