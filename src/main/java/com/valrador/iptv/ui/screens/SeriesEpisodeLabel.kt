/*
 * Shows a continue-watching label for the given season and episode indices.
 */
package com.valrador.iptv.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.valrador.iptv.data.Episode
import com.valrador.iptv.data.SeriesInfo

@Composable
fun RowScope.SeriesEpisodeLabel(
    info: SeriesInfo,
    seasonIdx: Int,
    episodes: List<Episode>,
    episodeIdx: Int
) {
    // seasonIdx and episodeIdx must be in range; a blank episode num falls back to
    // episodeIdx + 1, so index 0 shows 1.
    Text(
        "▶ تابع من الموسم ${info.seasons[seasonIdx].first} — الحلقة ${
            episodes[episodeIdx].num.ifBlank {
                (episodeIdx + 1).toString()
            }
        }"
    )
}
