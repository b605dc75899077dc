/*
 * Sort options, each holding the Arabic label it shows.
 */
package com.valrador.iptv.ui.screens

/** أنماط الترتيب. */
enum class SortMode(val label: String) {
    DEFAULT("الافتراضي"),
    NEWEST("الأحدث"),
    AZ("أ-ي"),
    RATING("الأعلى تقييمًا");
}
