/*
 * Renders a result group's heading as bold titleMedium text: kindTitle for the kind, then the
 * group size in parentheses. For three results it reads as the title followed by "(3)". The count
 * comes from the list fixed at construction.
 */
package com.valrador.iptv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.valrador.iptv.data.Kind
import com.valrador.iptv.data.Media

/** عنوان مجموعة نتائج البحث مع عددها. */
internal class SearchKindHeader(
    private val kind: Kind,
    private val list: List<Media>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = Text(text = "${kindTitle(kind)} (${list.size})", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
}
