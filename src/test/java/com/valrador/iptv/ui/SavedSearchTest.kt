/*
 * Checks saved films, recent history and search against the catalog that the Xtream server reads.
 * A long press toggles a film in and out of the saved list. History is seeded straight into the
 * store before launch. Search groups its results by kind, with each header showing a count. A kind
 * with no match shows no header at all.
 */
package com.valrador.iptv.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performSemanticsAction
import com.valrador.iptv.textlessButton
import com.valrador.iptv.data.Kind
import com.valrador.iptv.data.Media
import com.valrador.iptv.data.Session
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SavedSearchTest : UiTest() {
    /**
     * Replaces the text of the first editable node, which is the open search field, then pumps so
     * the results recompute. Unlike type(), it does not wait for a label, because the label is
     * already gone once text is entered.
     */
    private fun query(q: String) { rule.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement(q); pump() }

    @Test fun longPressedFilmShowsInSavedAndLongPressThereRemovesIt() {
        loggedIn()
        start()
        click("الأفلام")
        // The first long press saves the film. The second long press, made inside the saved list,
        // removes it and leaves the empty message.
        longClick("Stub Chase")
        click("رجوع")
        click("المفضلة")
        see("Stub Chase")
        assertFalse(shown("Stub Storm"))
        longClick("Stub Chase")
        see("لا توجد عناصر مفضلة بعد.")
    }

    @Test fun recentHistoryShowsAndClears() {
        loggedIn()
        // Writing the entry before start() means the recent screen opens with one item without
        // playing anything.
        Session.store.addRecent(demo, Media(Kind.VOD, "203", "Stub Letters", ""))
        start()
        click("شوهد مؤخرًا")
        see("Stub Letters")
        click("مسح السجل")
        see("لم تشاهد شيئًا بعد.")
        assertTrue(Session.store.recent(demo).isEmpty())
    }

    @Test fun searchFindsAcrossKinds() {
        loggedIn()
        start()
        see("البث المباشر")
        // Home's search button is its first icon button: it carries no text.
        rule.onAllNodes(textlessButton).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        type("ابحث في الأفلام والمسلسلات والقنوات", "OR")
        // "OR" is expected to match two live channels and one film but no series. The header
        // checks match substrings, so "(" covers any count.
        see("البث المباشر (2)")
        assertTrue(shown("Stub Sport 1") && shown("Stub Sport 2"))
        assertTrue(shown("الأفلام (1)") && shown("Stub Storm"))
        assertFalse(shown("المسلسلات ("))
        // The lower-case query is expected to find "Stub Harbour", so matching ignores case.
        query("harb")
        see("المسلسلات (1)")
        assertTrue(shown("Stub Harbour"))
        assertFalse(shown("البث المباشر ("))
        query("zz")
        // No match shows a message quoting the query.
        see("لا توجد نتائج لـ \"zz\"")
    }
}
