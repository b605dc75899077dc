/*
 * Shows a track group's option label in white text, and adds a check mark prefix when that group
 * is selected.
 */
package com.valrador.iptv.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.media3.common.Tracks

class TrackOptionLabelB(
    private val group: Tracks.Group,
    private val activity: PlayerActivity
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        val mark = if (group.isSelected) "✓ " else ""
        // The text for the label comes from the format at index 0 of the group.
        Text(mark + activity.trackLabel(group, 0), color = Color.White)
    }
}
