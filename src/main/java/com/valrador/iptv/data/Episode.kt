package com.valrador.iptv.data

/** حلقة مع بياناتها الفرعية. */
data class Episode(
    val media: Media,
    val num: String,
    val title: String,
    val plot: String,
    val duration: String
)
