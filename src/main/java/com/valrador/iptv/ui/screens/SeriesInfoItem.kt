/*
 * Draws a series header row: a cropped 2:3 cover beside a column with the title, a metadata line,
 * and the plot and cast, each shown only when not blank.
 */
package com.valrador.iptv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.valrador.iptv.data.SeriesInfo
import com.valrador.iptv.ui.theme.Muted
import com.valrador.iptv.ui.theme.Surface2

@Composable
fun LazyItemScope.SeriesInfoItem(info: SeriesInfo) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(20.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A blank cover becomes null so no empty URL is requested; the Surface2 background then
        // fills the fixed 150dp, 2:3 box.
        AsyncImage(
            model = info.cover.ifBlank { null },
            contentDescription = null,
            modifier = Modifier
                .width(150.dp)
                .aspectRatio(2f / 3f)
                .clip(RoundedCornerShape(12.dp))
                .background(Surface2),
            contentScale = ContentScale.Crop,
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.weight(1f),
        ) {
            Text(
                info.name,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
            )
            // Release is cut to its first four characters, so "2021-03-14" shows "2021"; a blank
            // rating yields an empty string instead of a bare star.
            MetaLine(
                listOf(
                    info.release.take(4), info.genre,
                    if (info.rating.isNotBlank()) "★ ${info.rating}" else "",
                    "${info.seasons.size} مواسم",
                )
            )
            // Plot is skipped when blank and ellipsized after six lines.
            if (info.plot.isNotBlank()) {
                Text(
                    info.plot, maxLines = 6,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // Cast is labelled, muted and limited to two lines.
            if (info.cast.isNotBlank()) {
                Text(
                    "البطولة: ${info.cast}", color = Muted,
                    maxLines = 2, overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
