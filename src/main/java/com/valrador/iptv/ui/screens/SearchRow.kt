/*
 * Renders one horizontal row of search results for a single kind. Live items become 280dp
 * ChannelCards and every other kind becomes 130dp PosterCards, with 12dp between them. Both
 * branches open an item with the whole row list and toggle favourites through the shared
 * Session.store, showing the outcome in a toast.
 */
package com.valrador.iptv.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.valrador.iptv.data.Account
import com.valrador.iptv.data.Kind
import com.valrador.iptv.data.Media
import com.valrador.iptv.data.Session
import com.valrador.iptv.ui.ChannelCard
import com.valrador.iptv.ui.PosterCard
import com.valrador.iptv.ui.openMedia
import com.valrador.iptv.ui.toast

/** شريط أفقي لنتائج نوع واحد: بطاقات قنوات للبث المباشر وملصقات لغيره. */
internal class SearchRow(
    private val list: List<Media>,
    private val kind: Kind,
    private val context: Context,
    private val controller: NavController,
    private val account: Account,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = LazyRow(contentPadding = PaddingValues(4.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Items are addressed by position with no stable keys, so the remembered handlers below
        // are keyed on the media and the list instead.
        items(list.size) { i ->
            val m = list[i]
            if (kind == Kind.LIVE) {
                // The full row list goes to openMedia with the item, and the list is a remember
                // key, so a new result set rebuilds the handler.
                val open = remember(context, controller, m, list) { { openMedia(context, controller, m, list) } }
                // toggleFav's returned flag picks the message: true selects the added text and
                // false the removed text.
                var fav by remember(account, m) { mutableStateOf(Session.store.isFav(account, m)) }
                val toggle = remember(context, account, m) { { fav = Session.store.toggleFav(account, m); toast(context, if (fav) "أُضيف إلى المفضلة" else "أُزيل من المفضلة") } }
                // The star follows the store, and each toggle's returned flag.
                ChannelCard(media = m, isFav = fav, onOpen = open, onToggleFav = toggle, modifier = Modifier.width(280.dp))
            }
            else {
                val open = remember(context, controller, m, list) { { openMedia(context, controller, m, list) } }
                val toggle = remember(context, account, m) { { toast(context, if (Session.store.toggleFav(account, m)) "أُضيف إلى المفضلة" else "أُزيل من المفضلة") } }
                // The poster branch takes no isFav argument, and its fixed 130dp width is less
                // than half the 280dp used for channel cards.
                PosterCard(media = m, onOpen = open, onToggleFav = toggle, modifier = Modifier.width(130.dp))
            }
        }
    }
}
