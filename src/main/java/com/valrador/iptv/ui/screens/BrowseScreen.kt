/*
 * Shows the live, movie or series library for one Kind, with a category picker, favorites, recent
 * history, search, sorting and an adult filter. Session supplies the API client, account and M3U
 * flag. Effects keyed on kind, selected and reloadTick load categories and streams into state. A
 * remembered derivation turns that state into the list shown. Layout switches between a sidebar
 * and a top strip at 720dp.
 */
package com.valrador.iptv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.navigation.NavController
import androidx.compose.runtime.saveable.rememberSaveable
import com.valrador.iptv.data.Category
import com.valrador.iptv.data.Kind
import com.valrador.iptv.data.Media
import com.valrador.iptv.data.Session
import com.valrador.iptv.data.attempt
import com.valrador.iptv.data.friendly
import com.valrador.iptv.ui.Message
import com.valrador.iptv.ui.AppTopBar
import com.valrador.iptv.ui.toast
import com.valrador.iptv.ui.tvFocus
import com.valrador.iptv.ui.theme.Accent
import com.valrador.iptv.ui.theme.OnAccent
import com.valrador.iptv.ui.theme.Surface1
import com.valrador.iptv.ui.theme.TextMain

/**
 * Sentinel ids sit in the same id space as real category ids, so they must not collide with any
 * server or playlist category id.
 */
private const val ALL = "__all"
private const val FAV = "__fav"      // pseudo-category id for favorites

// Pseudo-category for quickly re-opening what was recently watched.
private const val RECENT = "__recent"

/** Terms that mark a category or title as adult; hidden while the lock is on. */
private val adultTerms = listOf(
    "+18", "18+", "adult", "xxx", "porn", "sex", "للكبار", "بالغين", "اباحي", "إباحي",
)

/**
 * Any kind other than LIVE or VOD falls through to the series title.
 */
fun kindTitle(kind: Kind): String = when (kind) {
    Kind.LIVE -> "البث المباشر"
    Kind.VOD -> "الأفلام"
    else -> "المسلسلات"
}

/**
 * Lowercases the name and tests each term as a substring, so a term inside a longer word also
 * counts. An empty name never matches. Also applied to Media names, not just categories.
 */
fun isAdultCategory(name: String): Boolean {
    val n = name.lowercase()
    return adultTerms.any { n.contains(it) }
}

@Composable
fun BrowseScreen(nav: NavController, kind: Kind) {
    // Everything below needs an account plus either an Xtream client or M3U mode. Otherwise the
    // screen shows a message and returns before any state is created.
    val api = Session.api
    val account = Session.account
    val m3u = Session.m3u
    if ((api == null && !m3u) || account == null) {
        Message("انتهت الجلسة، ارجع للرئيسية")
        return
    }
    val context = LocalContext.current
    val store = Session.store

    // Xtream categories are fetched; M3U uses the ones already parsed from the playlist.
    var cats by remember { mutableStateOf(emptyList<Category>()) }
    // Saveable, so the chosen category survives configuration changes. Only the first composition
    // picks RECENT or ALL from this kind's history.
    val selState = rememberSaveable {
        // Open straight onto "Last watched" when this section has history.
        mutableStateOf<String?>(if (store.recent(account).any { it.kind == kind }) RECENT else ALL)
    }
    var selected by selState
    // null means loading and is kept distinct from an empty result.
    var streams by remember { mutableStateOf<List<Media>?>(null) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val queryState = rememberSaveable { mutableStateOf("") }
    var query by queryState
    val sortState = rememberSaveable { mutableStateOf(SortMode.DEFAULT) }
    var sort by sortState
    // Bump forces categories and streams to reload.
    val reload = remember { mutableIntStateOf(0) }
    var reloadTick by reload
    // Snapshot of favorite keys.
    val favState = remember { mutableStateOf(emptySet<String>()) }
    var favs by favState
    // Bumped every time the screen resumes.
    val tickState = remember { mutableIntStateOf(0) }
    var tick by tickState
    // Full library for global search.
    var allStreams by remember(reloadTick, kind) { mutableStateOf<List<Media>?>(null) }
    val listView = remember { mutableStateOf(store.listView) }

    // Re-sync favorites whenever this screen (re)appears, e.g. after returning from Player.
    LifecycleResumeEffect(Unit) {
        // Re-reads the store because favorites may have changed on another screen.
        favs = store.favorites(account).map { it.key }.toSet()
        tick++
        onPauseOrDispose { }
    }

    // Load categories for this kind — or pick them out of the playlist for M3U.
    LaunchedEffect(kind, reloadTick) {
        // A playlist only has categories for live channels. Movies and series get just the three
        // pseudo-categories.
        if (m3u) {
            cats = if (kind == Kind.LIVE) Session.m3uCats else emptyList()
            return@LaunchedEffect
        }
        // On failure cats keeps its previous value and only the error text is set.
        attempt { api!!.categories(kind) }
            .onSuccess { cats = it }
            .onFailure { error = it.friendly() }
    }

    // Load streams for the selected category (or favorites).
    LaunchedEffect(kind, selected, reloadTick) {
        // Reset first so a stale list or old error is not shown while the new category loads.
        streams = null
        error = null
        // FAV and RECENT are checked before m3u, so both modes read those two lists from the local
        // store. In both modes ALL becomes a null category, meaning every item.
        streams = when {
            selected == FAV -> store.favorites(account).filter { it.kind == kind }
            selected == RECENT -> store.recent(account).filter { it.kind == kind }
            m3u -> m3uStreams(kind, selected.takeIf { it != ALL })
            else -> {
                // A failed fetch yields an empty list rather than null, so loading always ends.
                attempt { api!!.streams(kind, selected.takeIf { it != ALL }) }.onFailure { error = it.friendly() }.getOrDefault(emptyList())
            }
        }
    }

    // Full library once, for global search.
    LaunchedEffect(kind, reloadTick, query) {
        // Runs whenever the query changes, but fetches only the first time a non-blank query
        // arrives, because of the null check. Searches inside FAV or RECENT stay local and never
        // trigger it.
        if (query.trim().isNotEmpty() && selected != FAV && selected != RECENT && allStreams == null) {
            // A failed fetch stores an empty library, which stays cached until reloadTick or kind
            // changes.
            allStreams = if (m3u) m3uStreams(kind, null)
            else attempt { api!!.streams(kind, null) }.getOrDefault(emptyList())
        }
    }

    // Items are hidden only when the lock and the PIN are both enabled and this session has not
    // been unlocked.
    val adultHidden = store.lockAdult && store.pinEnabled && !Session.adultUnlocked
    // Example: query " news " trims to "news". With a normal category selected and the full
    // library loaded, matching runs over the whole library, not just the selected category.
    // Returns null while the base list is still loading.
    val shown = remember(streams, allStreams, selected, query, sort, adultHidden) {
        val q = query.trim()
        val base = when {
            q.isEmpty() || selected == FAV || selected == RECENT || allStreams == null -> streams
            else -> allStreams
        } ?: return@remember null
        // The adult filter runs first, then a case-insensitive substring match on the item name.
        val v = (if (adultHidden) base.filterNot { isAdultCategory(it.name) } else base)
            .let { if (q.isEmpty()) it else it.filter { s -> s.name.contains(q, ignoreCase = true) } }
        // DEFAULT keeps source order. The other modes use stable sorts, so ties keep that order
        // too.
        when (sort) {
            SortMode.DEFAULT -> v
            SortMode.NEWEST -> v.sortedByDescending { it.added }
            SortMode.AZ -> v.sortedBy { it.name.lowercase() }
            SortMode.RATING -> v.sortedByDescending { it.ratingValue }
        }
    }

    // The three pseudo-categories always lead in a fixed order, ahead of the real categories that
    // pass the adult filter.
    val catList = remember(cats, adultHidden) {
        val vod = if (adultHidden) cats.filterNot { isAdultCategory(it.name) } else cats
        listOf(Category(ALL, "الكل"), Category(RECENT, "⏱ آخر ما شاهدت"), Category(FAV, "★ المفضلة")) + vod
    }
    // toggleFav returns the new state, and the local favs set is patched to match without
    // re-reading the store. Inside FAV the view must refresh, and bumping reloadTick does that. It
    // also reloads categories and drops the cached library.
    val onLong: (Media) -> Unit = { m ->
        val on = store.toggleFav(account, m)
        favs = if (on) favs + m.key else favs - m.key
        toast(context, if (on) "أُضيف إلى المفضلة" else "أُزيل من المفضلة")
        if (selected == FAV) reloadTick++
    }

    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.Start) {
        AppTopBar(kindTitle(kind), { nav.popBackStack() }) {
            // The refresh button appears only when an Xtream client exists, so M3U mode has none.
            if (api != null) {
                IconButton(onClick = { reloadTick++ }) { Icon(Icons.Filled.Refresh, contentDescription = null) }
            }
        }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Example: a 800dp-wide window gets the sidebar, a 400dp phone gets the strip.
        val wide = maxWidth >= 720.dp
        val content = @Composable { mod: Modifier ->
            Column(mod) {
                // A null (still loading) result is passed on, so a loading view shows.
                BrowseContent(queryState, kind, sortState, store, listView, shown, context, nav, onLong,
                    errorState, selState, reload, favState, tickState)(Modifier.weight(1f))
            }
        }

        if (wide) {
            // ── Tablet / TV: categories sidebar beside the content ──
            Row(
                Modifier.fillMaxSize().padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                LazyColumn(
                    Modifier
                        .width(260.dp)
                        .fillMaxHeight()
                        .padding(bottom = 16.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Surface1),
                    contentPadding = PaddingValues(8.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    items(catList) { c ->
                        CategoryRow(c.name, selected == c.id) { selected = c.id }
                    }
                }
                // The weight gives the content all the width left after the 260dp sidebar and 16dp
                // spacing.
                content(Modifier.weight(1f).fillMaxHeight())
            }
        } else {
            // ── Phone: compact horizontal category strip on top of the content ──
            Column(
                Modifier.fillMaxSize().padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(catList) { c ->
                        CategoryRow(c.name, selected == c.id) { selected = c.id }
                    }
                }
                // The category strip takes its natural height and the content fills the rest of
                // the column.
                content(Modifier.weight(1f))
            }
        }
    }
    }
}

/**
 * Only live channels come from the playlist. A category is matched against each channel's group,
 * and null returns every channel.
 */
private fun m3uStreams(kind: Kind, cat: String?): List<Media> = when {
    kind != Kind.LIVE -> emptyList()
    cat == null -> Session.m3uChannels
    else -> Session.m3uChannels.filter { it.group == cat }
}

/** A category entry in the sidebar (also reused on phone). */
@Composable
private fun CategoryRow(label: String, isSelected: Boolean, onClick: () -> Unit) {
    // One shape is shared by the focus outline, the clip and the background, so the three line up.
    val shape = RoundedCornerShape(8.dp)
    Text(
        label,
        Modifier
            .fillMaxWidth()
            .tvFocus(shape)
            .clip(shape)
            .background(if (isSelected) Accent else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        color = if (isSelected) OnAccent else TextMain,
        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}
