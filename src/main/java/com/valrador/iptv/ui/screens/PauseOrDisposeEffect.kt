/*
 * Serves as the result of the browse screen's resume/pause effect and holds the effect scope it
 * was built with; the lifecycle runtime calls runPauseOrOnDisposeEffect on pause or when the
 * effect leaves composition.
 */
package com.valrador.iptv.ui.screens

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

@Suppress("Unused")
/* Pause/dispose handler of the browse screen's resume/pause effect; it does nothing. */
class PauseOrDisposeEffect(private val scope: LifecycleResumePauseEffectScope) :
    LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
    }
}
