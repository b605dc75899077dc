/*
 * Implements the pause-or-dispose result for the saved screen; it keeps the captured resume-pause
 * scope, and its cleanup does nothing.
 */
package com.valrador.iptv.ui.screens

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/** أثر الإيقاف أو الإزالة في شاشة المحفوظات؛ لا يفعل شيئًا. */
class SavedScreenPauseEffect(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
    }
}
