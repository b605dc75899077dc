/*
 * Callback that makes the player activity play its stored EPG entry as archive.
 */
package com.valrador.iptv.player

import com.valrador.iptv.data.EpgEntry

internal class PlayerArchiveAction(
    private val activity: PlayerActivity,
    private val entry: EpgEntry,
) : () -> Unit {
    override fun invoke() {
        activity.playArchive(entry)
    }
}
