/*
 * Applies the app theme around the player screen, passing the same player and activity on to the
 * right-to-left layer.
 */
package com.valrador.iptv.player

import androidx.compose.runtime.Composable
import com.valrador.iptv.ui.theme.IptvTheme
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerContent(
    private val player: ExoPlayer,
    private val activity: PlayerActivity
) {

    @Composable
    fun Content() {
        IptvTheme {
            RtlPlayerContent(player, activity).Content()
        }
    }
}
