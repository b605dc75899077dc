/*
 * Forces right-to-left layout on everything the player screen composes, regardless of the device
 * locale.
 */
package com.valrador.iptv.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.media3.exoplayer.ExoPlayer

internal class RtlPlayerContent(
    private val player: ExoPlayer,
    private val activity: PlayerActivity
) {
    @Composable
    fun Content() {
        // Descendants read Rtl from LocalLayoutDirection, so start and end padding and row order
        // mirror.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            PlayerContent(player, activity)()
        }
    }
}
