/*
 * Draws one channel cell for the item at the given index and marks it when its key is in the
 * favourites set. A tap passes the item and the whole list to openMedia. A long press hands the
 * item to the caller's onLong callback.
 */
package com.valrador.iptv.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.valrador.iptv.data.Media
import com.valrador.iptv.ui.ChannelCard
import com.valrador.iptv.ui.openMedia

/* Grid cell showing one channel, marked when it is a favourite. */
internal class BrowseChannelCard(
    private val list: List<Media>,
    private val context: Context,
    private val nav: NavController,
    private val onLong: (Media) -> Unit,
    private val favKeys: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val media = list[index]
        // Membership is checked by key, so items that share a key are marked together.
        val fav = media.key in favKeys.value
        // Keyed on the list as well as the item, so a new list gives a new lambda that opens
        // against that list.
        val openAction = remember(context, nav, media, list) { { openMedia(context, nav, media, list) } }
        val longAction = remember(onLong, media) { { onLong(media) } }
        ChannelCard(
            media = media,
            isFav = fav,
            onOpen = openAction,
            onToggleFav = longAction,
        )
    }
}
