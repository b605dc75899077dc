/*
 * Renders the browse body: a search field, a row of sort chips with a grid/list toggle, and a
 * results area. All editable state lives in MutableState handles owned by the caller. Changes made
 * here (query, sort, view mode, reload counter) reach the caller, which supplies the list to show
 * in shown. The results area shows a loading view while shown is null, a message when it is empty,
 * a wide grid for live items, or a card grid sized by the view mode.
 */
package com.valrador.iptv.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.valrador.iptv.data.Kind
import com.valrador.iptv.data.Media
import com.valrador.iptv.data.Store
import com.valrador.iptv.ui.Loading
import com.valrador.iptv.ui.Message
import com.valrador.iptv.ui.tvFocus

/**
 * Keeps no state beyond the handles it is given, so invoke is the only entry point and every value
 * it reads comes from the caller.
 */
internal class BrowseContent(
    private val query: MutableState<String>,
    private val kind: Kind,
    private val sort: MutableState<SortMode>,
    private val store: Store,
    private val listView: MutableState<Boolean>,
    private val shown: List<Media>?,
    private val ctx: Context,
    private val nav: NavController,
    private val onLong: (Media) -> Unit,
    private val error: MutableState<String?>,
    private val sel: MutableState<String?>,
    private val reload: MutableIntState,
    private val favKeys: MutableState<Set<String>>,
    private val tick: MutableIntState,
) {
    @Composable
    operator fun invoke(mod: Modifier) { Column(mod, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        val q = query.value
        OutlinedTextField(q, { query.value = it }, Modifier.fillMaxWidth(), singleLine = true,
            placeholder = { BrowseKindPlaceholder(kind) }, leadingIcon = { BrowseLeadingIcon() },
            trailingIcon = { BrowseTrailingIcon(query) })

        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            LazyRow(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Builds one chip per SortMode entry, passed by index, and gives each the shared
                // sort state to read and set.
                items(SortMode.entries.size) { BrowseSortChip(sort)(this, it) }
            }
            // Hides the toggle for LIVE, because live items always use the fixed 280dp grid below.
            if (kind != Kind.LIVE) TextButton({
                // Flips the flag first, then saves the new value to store.listView so the choice
                // persists.
                listView.value = !listView.value; store.listView = listView.value
            }, Modifier.tvFocus()) { BrowseSortChipLabel(listView)(this) }
        }

        // Copies shown into a local so the null check in the first branch carries over to the
        // later branches.
        val items = shown
        Box(Modifier.weight(1f)) {
            when {
                items == null -> Loading()
                items.isEmpty() -> {
                    // "__recent" and "__fav" are the pseudo-categories for recently watched and favourites
                    val msg = error.value ?: (when (sel.value) { "__recent" -> "لم تشاهد شيئًا في هذا القسم بعد."; "__fav" -> "لا توجد عناصر مفضلة هنا بعد. اضغط مطولًا على أي عنصر لإضافته."; else -> "لا يوجد محتوى" })
                    // Offers retry only when there is an error, by bumping reload (for example
                    // from 3 to 4) for the caller to observe.
                    Message(msg, if (error.value != null) ({ reload.intValue = reload.intValue + 1 }) else null)
                }
                // Adaptive cells fit as many 280dp columns as possible; about 900dp of width with
                // 10dp spacing gives 3.
                kind == Kind.LIVE -> LazyVerticalGrid(GridCells.Adaptive(280.dp),
                    state = rememberLazyGridState(),
                    contentPadding = PaddingValues(4.dp, 4.dp, 4.dp, 16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(items.size) { BrowseChannelCard(items, ctx, nav, onLong, favKeys)(this, it) }
                }
                else -> {
                    val lv = listView.value
                    // At 900dp, 105dp cells give about 7 columns and 145dp cells give about 5.
                    LazyVerticalGrid(GridCells.Adaptive(if (lv) 105.dp else 145.dp),
                        contentPadding = PaddingValues(4.dp, 4.dp, 4.dp, 16.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        items(items.size) { BrowsePosterCard(items, ctx, nav, onLong, tick, store)(this, it) }
                    }
                }
            }
        }
    } }

}

/** Placeholder of the filter field, naming the section being filtered. */
@Composable
internal fun BrowseKindPlaceholder(kind: Kind) {
    Text("ابحث في ${kindTitle(kind)}...")
}

@Composable
internal fun BrowseLeadingIcon() {
    Icon(Icons.Filled.Search, contentDescription = null)
}

/** Clears the filter; shown only while there is text to clear. */
@Composable
internal fun BrowseTrailingIcon(query: MutableState<String>) {
    if (query.value.isNotEmpty()) {
        IconButton(onClick = { query.value = "" }) { Icon(Icons.Filled.Close, contentDescription = "مسح") }
    }
}

@Composable
internal fun SortModeLabel(mode: SortMode) {
    Text(mode.label)
}
