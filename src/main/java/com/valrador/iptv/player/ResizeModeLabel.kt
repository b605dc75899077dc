/*
 * Shows the name of the player's current resize mode in white text, using the second half of the
 * RESIZE_MODES pair at activity.resizeIdx.
 */
package com.valrador.iptv.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

class ResizeModeLabel(private val activity: PlayerActivity) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            PlayerActivity.RESIZE_MODES[activity.resizeIdx].second,
            color = Color.White
        )
    }
}
