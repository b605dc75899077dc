/*
 * Builds the full-screen player inside a black box, with a Media3 PlayerView at the bottom and the
 * activity's gesture layer, overlay and sheets drawn above it. The factory creates the view once.
 * It attaches the shared ExoPlayer, stores the view on activity.playerView and reports controller
 * visibility through setControlsVisible. On every update, the resize mode and the subtitle size
 * are applied again from activity state. For example, a subScale of 1.5 gives subtitles 1.5 times
 * the default fraction.
 */
package com.valrador.iptv.player

import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView
import com.valrador.iptv.ui.theme.IptvTheme

class PlayerContent(
    private val player: ExoPlayer,
    private val activity: PlayerActivity
) {
    /**
     * Applies the app theme around the player screen, passing the same player and activity on to
     * the right-to-left layer.
     */
    @Composable
    fun Content() {
        IptvTheme {
            RtlPlayerContent(player, activity).Content()
        }
    }

    @Composable
    operator fun invoke() {
        Box(
            Modifier.fillMaxSize().background(Color.Black),
            contentAlignment = Alignment.TopStart
        ) {
            AndroidView(
                factory = { ctx ->
                    PlayerView(ctx).apply {
                        // The this@PlayerContent label is needed because, inside apply, player on
                        // its own refers to the view's own property.
                        this.player = this@PlayerContent.player
                        // إجبار نحافظ على اتجاه LTR للواجهة الداخلية أيضاً
                        layoutDirection = View.LAYOUT_DIRECTION_LTR
                        keepScreenOn = true
                        setShowNextButton(false); setShowPreviousButton(false)
                        setShowSubtitleButton(true)
                        controllerShowTimeoutMs = 4000
                        setControllerVisibilityListener(
                            PlayerView.ControllerVisibilityListener { v ->
                                activity.setControlsVisible(v == View.VISIBLE)
                            })
                        activity.playerView = this
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = {
                    it.resizeMode = PlayerActivity.RESIZE_MODES[activity.resizeIdx].first
                    it.subtitleView?.setFractionalTextSize(activity.subScale * SubtitleView.DEFAULT_TEXT_SIZE_FRACTION)
                }
            )

            // These layers are declared after the AndroidView, so the Box draws them on top of the
            // video.
            with(activity) {
                GestureLayer()
                Overlay()
                GuideSheet()
                TracksSheet()
                SettingsSheet()
            }
        }
    }
}
