/*
 * Implements the pause-or-dispose result for the saved screen. Its only step casts the captured
 * resume-pause scope to LifecycleOwner, which throws ClassCastException if the scope is not one.
 */
package com.valrador.iptv.ui.screens

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/** أثر الإيقاف أو الإزالة في شاشة المحفوظات؛ لا يفعل سوى تحويل النطاق إلى مالك دورة الحياة. */
class SavedScreenPauseEffect(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        val owner = scope as LifecycleOwner
    }
}
