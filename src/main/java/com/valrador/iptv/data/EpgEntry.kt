/*
 * Describes one guide entry in epoch seconds and derives its length and its airing state relative
 * to a given or current time.
 */
package com.valrador.iptv.data

/** برنامج في دليل البرامج EPG — الأوقات بالثواني. */
data class EpgEntry(
    val title: String,
    val start: Long,   // epoch ثوانٍ
    val end: Long,
    val desc: String = "",
) {
    /**
     * Truncates to whole minutes and never goes below 1: 90 s gives 1, 150 s gives 2, and an end
     * before the start still gives 1.
     */
    val durationMin: Int get() = ((end - start) / 60).toInt().coerceAtLeast(1)
    /** هل هذا البرنامج على الهواء الآن؟ */
    fun isNow(nowSec: Long = System.currentTimeMillis() / 1000): Boolean = nowSec in start..end
    /** هل انتهى البرنامج بالكامل (عُرض سابقاً)؟ */
    fun isPast(nowSec: Long = System.currentTimeMillis() / 1000): Boolean = end < nowSec
}
