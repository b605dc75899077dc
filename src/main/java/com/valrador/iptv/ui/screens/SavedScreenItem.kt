/*
 * Draws one cell of the saved-items grid by index. It looks the media up in the current list,
 * works out watch progress, and wires a PosterCard to open the item or flip its favourite status.
 * In the favourites view a flip also reloads the shared list through load, so the grid then shows
 * the reread list.
 */
package com.valrador.iptv.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.valrador.iptv.data.Account
import com.valrador.iptv.data.Kind
import com.valrador.iptv.data.Media
import com.valrador.iptv.data.Store
import com.valrador.iptv.ui.PosterCard
import com.valrador.iptv.ui.openMedia
import com.valrador.iptv.ui.toast

/** عنصر في شبكة المحفوظات: بطاقة مع التقدّم وفتح العنصر وتبديل المفضلة. */
internal class SavedScreenItem(
    private val context: Context,
    private val nav: NavController,
    private val isFav: Boolean,
    private val store: Store,
    private val acc: Account,
    private val listState: MutableState<List<Media>>,
    private val tickState: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, idx: Int) {
        val list = savedList(listState)
        val m = list[idx]
        val key = m.key
        val tick = savedTick(tickState)
        // Progress is remembered per item key and tick, so raising the tick forces a fresh store
        // lookup even when the item is unchanged. Only VOD and EPISODE items ask the store; every
        // other kind gets null.
        val progress =
            remember(key, tick) {
                if (m.kind == Kind.VOD || m.kind == Kind.EPISODE) store.progress(m) else null
            }
        // The handler reads the list again when it fires, so openMedia gets the list as it is at
        // click time, not as it was when the cell was composed.
        val open =
            remember(context, nav, m) { { openMedia(context, nav, m, savedList(listState)) } }
        // في شاشة المفضلة تُعاد قراءة القائمة بعد الإزالة
        val toggle = remember(isFav, store, acc, m, context) { { if (isFav) { store.toggleFav(acc, m); load(isFav, store, acc, listState); toast(context, "أُزيل من المفضلة") } else toast(context, if (store.toggleFav(acc, m)) "أُضيف إلى المفضلة" else "أُزيل من المفضلة") } }
        // In the favourites view the toggle ignores toggleFav's result and always reports removal.
        // Elsewhere the message follows the returned flag: true selects the added message and
        // false the removed one.
        PosterCard(media = m, onOpen = open, onToggleFav = toggle, progress = progress)
    }
}
