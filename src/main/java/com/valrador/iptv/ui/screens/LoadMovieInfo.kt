/*
 * Fetches a movie's details by delegating to the Xtream API's VOD lookup.
 */
package com.valrador.iptv.ui.screens

import com.valrador.iptv.data.Media
import com.valrador.iptv.data.MovieInfo
import com.valrador.iptv.data.XtreamApi

suspend fun loadMovieInfo(api: XtreamApi, media: Media): MovieInfo = api.vodInfo(media)
