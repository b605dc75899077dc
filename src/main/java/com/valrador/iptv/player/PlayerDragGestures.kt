/*
 * Maps vertical drags to window brightness on the player's left half and music volume on the
 * right, reporting each new level in the HUD; the half is chosen once at drag start.
 */
package com.valrador.iptv.player

import android.content.Context
import android.media.AudioManager
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectPlayerVerticalDrag(gestures: Boolean, activity: PlayerActivity) {
    if (!gestures) return
    var left = true
    // frac flips dy so upward drags raise levels, and a full-height drag moves 1.4, e.g. a
    // quarter-height upward swipe adds 0.35.
    detectVerticalDragGestures(
        onDragStart = { left = it.x < (size.width / 2) },
        onVerticalDrag = { _, dy ->
            val frac = -dy / size.height * 1.4f
            if (left) {
                val win = activity.window
                val lp = win.attributes
                // Negative brightness means the system default, so 0.5 is the starting point.
                val cur = if (lp.screenBrightness < 0) 0.5f else lp.screenBrightness
                lp.screenBrightness = (cur + frac).coerceIn(0.02f, 1f)
                win.attributes = lp
                activity.showHud("☀ ${(lp.screenBrightness * 100).toInt()}%")
            } else {
                val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                val v = am.getStreamVolume(AudioManager.STREAM_MUSIC)
                // volAcc keeps fractional steps across events and only whole steps are applied,
                // e.g. 0.6 twice applies one and keeps 0.2.
                activity.volAcc += frac * max
                val steps = activity.volAcc.toInt()
                if (steps != 0) {
                    activity.volAcc -= steps
                    am.setStreamVolume(AudioManager.STREAM_MUSIC,
                        (v + steps).coerceIn(0, max), 0)
                }
                activity.showHud("🔊 ${am.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / max.coerceAtLeast(1)}%")
            }
        },
    )
}
