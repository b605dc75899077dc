/*
 * Draws one poster cell for the item at the given index and routes its tap to openMedia and its
 * long press to onLong. Watch progress comes from Store only for VOD items and is cached per key.
 * The caller bumps the shared tick counter to force a fresh read.
 */
package com.valrador.iptv.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.valrador.iptv.data.Kind
import com.valrador.iptv.data.Media
import com.valrador.iptv.data.Store
import com.valrador.iptv.ui.PosterCard
import com.valrador.iptv.ui.openMedia

/* Grid cell showing one poster; VOD items also show their watch progress. */
internal class BrowsePosterCard(
    private val list: List<Media>,
    private val context: Context,
    private val nav: NavController,
    private val onLong: (Media) -> Unit,
    private val tick: MutableIntState,
    private val store: Store,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val media = list[index]
        val key = media.key
        // Used as a remember key: incrementing tick reloads progress even when the item key has
        // not changed.
        val currentTick = tick.intValue
        // Non-VOD items get null progress without calling Store.
        val progress = remember(key, currentTick) { if (media.kind == Kind.VOD) store.progress(media) else null }
        val openAction = remember(context, nav, media, list) { { openMedia(context, nav, media, list) } }
        val longAction = remember(onLong, media) { { onLong(media) } }
        PosterCard(
            media = media,
            onOpen = openAction,
            onToggleFav = longAction,
            progress = progress,
        )
    }
}
