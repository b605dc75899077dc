/*
 * Waits 600 ms, then tells the activity to load its current stream again.
 */
package com.valrador.iptv.player

import kotlinx.coroutines.delay

suspend fun onPlayerErrorReload(activity: PlayerActivity) {
    delay(600)
    activity.loadCurrentStream()
}
