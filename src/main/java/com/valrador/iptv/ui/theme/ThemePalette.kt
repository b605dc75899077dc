/*
 * Groups one named theme's colors as Long values, with separate color lists for live, movies and
 * series content.
 */
package com.valrador.iptv.ui.theme

/**
 * A palette that leaves out light gets false by default.
 */
data class ThemePalette(
    val name: String,
    val bg: Long,
    val surface1: Long,
    val surface2: Long,
    val line: Long,
    val accent: Long,
    val onAccent: Long,
    val text: Long,
    val muted: Long,
    val gold: Long,
    val smallTile: Long,
    val live: List<Long>,
    val movies: List<Long>,
    val series: List<Long>,
    val light: Boolean = false
)
