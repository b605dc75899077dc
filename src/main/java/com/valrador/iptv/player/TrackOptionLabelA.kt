/*
 * Shows one track group's option label in white text, with a check mark in front when the group is
 * selected.
 */
package com.valrador.iptv.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.media3.common.Tracks

class TrackOptionLabelA(
    private val group: Tracks.Group,
    private val activity: PlayerActivity
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        val mark = if (group.isSelected) "✓ " else ""
        // Only the group's first format, index 0, is passed to trackLabel.
        Text(mark + activity.trackLabel(group, 0), color = Color.White)
    }
}
