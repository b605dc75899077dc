/*
 * Renders one FilterChip per sort mode, picked by the item index. A tap writes that mode into the
 * shared sort state. Every chip reads the same state, so a tap leaves exactly one chip selected.
 */
package com.valrador.iptv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valrador.iptv.ui.tvFocus

/* Filter chip for one sort mode in the browse screen's sort row. */
internal class BrowseSortChip(
    private val sort: MutableState<SortMode>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index maps straight to enum order, so it must be below SortMode.entries.size.
        val mode = SortMode.entries[index]
        val selected = sort.value == mode
        val clickAction = remember(sort, mode) { { sort.value = mode } }
        val labelContent: (@Composable () -> Unit) = { SortModeLabel(mode) }
        FilterChip(
            selected = selected,
            onClick = clickAction,
            label = labelContent,
            modifier = Modifier.tvFocus(RoundedCornerShape(8.dp)),
        )
    }
}
