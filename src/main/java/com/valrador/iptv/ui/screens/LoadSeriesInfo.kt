/*
 * Fetches a series' details, including its seasons, through the Xtream API series lookup.
 */
package com.valrador.iptv.ui.screens

import com.valrador.iptv.data.Media
import com.valrador.iptv.data.SeriesInfo
import com.valrador.iptv.data.XtreamApi

private suspend fun loadSeriesInfo(api: XtreamApi, media: Media): SeriesInfo = api.seriesInfo(media)
