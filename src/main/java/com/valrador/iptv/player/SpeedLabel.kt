/*
 * Shows the current playback speed in white text, followed by an x.
 */
package com.valrador.iptv.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

class SpeedLabel(private val activity: PlayerActivity) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Whole speeds drop the decimal, so 2.0 shows as 2x, while 1.5 stays 1.5x because 1.5 % 1
        // is 0.5.
        Text(
            (if (activity.playbackSpeed % 1f == 0f) activity.playbackSpeed.toInt().toString()
            else activity.playbackSpeed.toString()) + "x",
            color = Color.White
        )
    }
}
