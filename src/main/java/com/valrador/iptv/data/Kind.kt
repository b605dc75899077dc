/*
 * Tags each media item as one of LIVE, VOD, SERIES or EPISODE.
 */
package com.valrador.iptv.data

enum class Kind { LIVE, VOD, SERIES, EPISODE }
