/*
 * Waits 2.5 seconds, then prepares the player again and resumes playback.
 */
package com.valrador.iptv.player

import androidx.media3.exoplayer.ExoPlayer

import kotlinx.coroutines.delay

suspend fun onPlayerErrorRestart(player: ExoPlayer) {
    delay(2500)
    player.prepare()
    player.play()
}
