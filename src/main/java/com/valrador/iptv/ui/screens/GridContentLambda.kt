/*
 * Supplies the content block of the saved-items grid as a function object. It captures the list
 * state, navigation, store, account, favourites flag and refresh counter. Each time the grid
 * builds its content, it hands them, together with the grid scope, to savedGridContent.
 */
package com.valrador.iptv.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.valrador.iptv.data.Account
import com.valrador.iptv.data.Media
import com.valrador.iptv.data.Store

/** محتوى شبكة شاشة المحفوظات، يمرّر الحالة الملتقطة إلى دالة المحتوى. */
class GridContentLambda(
    private val state: MutableState<List<Media>>,
    private val context: Context,
    private val controller: NavController,
    private val isFav: Boolean,
    private val store: Store,
    private val account: Account,
    private val tick: MutableIntState,
) : (LazyGridScope) -> Unit {
    override fun invoke(gridScope: LazyGridScope) {
        // Every run forwards the same captured state holders, so a value written to the list or
        // tick state is seen the next time the grid content is built.
        savedGridContent(
            state = state,
            context = context,
            controller = controller,
            isFav = isFav,
            store = store,
            account = account,
            tick = tick,
            gridScope = gridScope,
        )
    }
}

/** One [SavedScreenItem] cell per entry of the current list. */
internal fun savedGridContent(
    state: MutableState<List<Media>>,
    context: Context,
    controller: NavController,
    isFav: Boolean,
    store: Store,
    account: Account,
    tick: MutableIntState,
    gridScope: LazyGridScope,
) {
    val item = SavedScreenItem(context, controller, isFav, store, account, state, tick)
    gridScope.items(savedList(state).size) { item(this, it) }
}

internal fun savedList(state: MutableState<List<Media>>): List<Media> = state.value

internal fun savedTick(state: MutableIntState): Int = state.intValue

/** Rereads the favourites or the history of [account] into [state]. */
internal fun load(isFav: Boolean, store: Store, account: Account, state: MutableState<List<Media>>) {
    state.value = if (isFav) store.favorites(account) else store.recent(account)
}
