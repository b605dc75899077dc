/*
 * Static helpers that build picture-in-picture parameters and have a PlayerActivity enter
 * picture-in-picture mode.
 */
package com.valrador.iptv.player

import android.app.PictureInPictureParams

object PlayerActivityExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun newPictureInPictureParamsBuilder(): PictureInPictureParams.Builder {
        return PictureInPictureParams.Builder()
    }

    @JvmStatic
    fun enterPictureInPicture(activity: PlayerActivity, params: PictureInPictureParams): Boolean {
        return activity.enterPictureInPictureMode(params)
    }
}
