/*
 * Shows a text label whose wording follows the shared listView flag; reading listView.value here
 * makes the label recompose whenever that flag flips.
 */
package com.valrador.iptv.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/* Label of the button that toggles between the large and the compact view. */
internal class BrowseSortChipLabel(
    private val listView: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: RowScope,
    ) {
        val label = if (listView.value) "عرض كبير" else "عرض مضغوط"
        Text(label)
    }
}
