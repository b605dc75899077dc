/*
 * Handles player taps: a single tap toggles the controller, while a double tap, when gestures are
 * on, seeks back on the left half and forward on the right.
 */
package com.valrador.iptv.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import com.valrador.iptv.data.Kind

internal suspend fun PointerInputScope.detectPlayerTapGestures(gestures: Boolean, activity: PlayerActivity) {
    detectTapGestures(
        onTap = {
            val pv = activity.playerView ?: return@detectTapGestures
            if (pv.isControllerFullyVisible) pv.hideController() else pv.showController()
        },
        onDoubleTap = { offset ->
            if (gestures) {
                // Live channels only seek while an archive request is set.
                if (activity.current?.kind != Kind.LIVE || activity.archiveReq != null) {
                    val dir = if (offset.x < (size.width / 2)) -activity.seekStep else activity.seekStep
                    activity.seekBy(dir * 1000L)
                }
            }
        },
    )
}
