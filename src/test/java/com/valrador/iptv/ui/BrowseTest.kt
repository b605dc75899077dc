/*
 * UI tests for browsing, built on UiTest's helpers and its Xtream stub: opening a live category
 * and starting the player, M3U groups used as categories, retry after a failed load, the loading
 * state, filtering and sorting films, and hiding the adult category. playerStarted() returns the
 * queued names and the start index, so each tap is checked against the list the player receives.
 */
package com.valrador.iptv.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import com.valrador.iptv.data.Account
import com.valrador.iptv.data.Session
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BrowseTest : UiTest() {
    /** Left edges of the named posters, which share one row of the grid. */
    private fun order(vararg names: String) =
        names.sortedBy { rule.onAllNodes(hasText(it)).fetchSemanticsNodes().single().boundsInRoot.left }

    @Test fun categoryShowsItsChannelsAndOpensThePlayer() {
        loggedIn()
        start()
        click("البث المباشر")
        click("Sports")
        see("Stub Sport 2")
        assertTrue(shown("Stub Sport 1"))
        assertFalse(shown("Stub News 24"))
        // With no PIN lock, the adult channel stays listed.
        assertTrue(shown("Adult +18"))
        click("Stub Sport 2")
        // The player gets the whole category with the tapped channel's index, 1.
        assertEquals(listOf("Stub Sport 1", "Stub Sport 2") to 1, playerStarted())
    }

    @Test fun m3uPlaylistGroupsAreTheLiveCategories() {
        // The trailing true marks a playlist account. Its URL points at the stub's M3U with the
        // credentials in the query.
        runBlocking { Session.connect(Account("", "${xtream.url}/playlist.m3u?username=demo&password=demo123", "", "", true), false) }
        start()
        click("البث المباشر")
        click("Sports")
        see("Stub Sport 2")
        assertFalse(shown("Stub News 24"))
        click("Stub Sport 1")
        assertEquals(listOf("Stub Sport 1", "Stub Sport 2") to 0, playerStarted())
        // Channel URLs come from the playlist; the first queued entry plays channel 103.
        assertEquals("${xtream.url}/live/demo/demo123/103.ts", Session.queue[0].url)
    }

    @Test fun failedLoadOffersRetry() {
        loggedIn()
        val good = catalog.readText()
        // An unparsable catalog makes loading fail, so the retry button shows.
        catalog.writeText("{")
        start()
        click("البث المباشر")
        // Retry with the broken catalog still fails.
        click("إعادة المحاولة")
        assertFalse(shown("Stub News 24"))
        catalog.writeText(good)
        click("إعادة المحاولة")
        see("Stub News 24")
    }

    @Test fun listShowsLoadingUntilItArrives() {
        loggedIn()
        start()
        // The screen's first frame, before its lists have loaded.
        node("البث المباشر").performSemanticsAction(SemanticsActions.OnClick)
        // Advances at most 5 frames, until the search field shows.
        repeat(5) { if (!shown("ابحث في البث المباشر")) rule.mainClock.advanceTimeByFrame() }
        assertFalse(shown("لا يوجد محتوى"))
        // A progress indicator shows while loading, and the empty-state text does not.
        assertTrue(count(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)) > 0)
        see("Stub News 24")
    }

    @Test fun filterAndSortFilms() {
        loggedIn()
        start()
        click("الأفلام")
        see("Stub Garden")
        // The filter matches "Stub Storm" but not "Stub Chase", so matching ignores case.
        type("ابحث في الأفلام", "sto")
        assertTrue(shown("Stub Storm"))
        assertFalse(shown("Stub Chase"))
        click("مسح")
        click("أ-ي")
        assertEquals(listOf("Stub Chase", "Stub Garden", "Stub Letters", "Stub Storm"), order("Stub Storm", "Stub Letters", "Stub Garden", "Stub Chase"))
        click("الأعلى تقييمًا")
        // The rating sort puts Letters first, then Chase, Garden and Storm.
        assertEquals(listOf("Stub Letters", "Stub Chase", "Stub Garden", "Stub Storm"), order("Stub Storm", "Stub Letters", "Stub Garden", "Stub Chase"))
    }

    @Test fun adultCategoryHiddenWhileLockAndPinAreOn() {
        loggedIn()
        Session.store.pin = "1234"; Session.store.lockAdult = true
        // Even with the session unlocked, the PIN plus the adult lock keep the category hidden.
        Session.unlocked = true
        start()
        click("البث المباشر")
        see("Sports")
        assertFalse(shown("Adult +18"))
    }
}
