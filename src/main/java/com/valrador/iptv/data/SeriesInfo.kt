/*
 * Plain data for one series: its descriptive fields and its episodes grouped under season labels.
 */
package com.valrador.iptv.data

data class SeriesInfo(
    val name: String,
    val plot: String,
    val cover: String,
    val backdrop: String,
    val genre: String,
    val release: String,
    val rating: String,
    val cast: String,
    val seasons: List<Pair<String, List<Episode>>>
)
