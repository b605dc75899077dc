/*
 * Wraps a stream fetch for one fixed kind as a suspend function, and every invoke calls
 * api.streams anew.
 */
package com.valrador.iptv.ui.screens

import com.valrador.iptv.data.Kind
import com.valrador.iptv.data.Media
import com.valrador.iptv.data.XtreamApi

/** يجلب كل بثوث النوع المحدد دون تصنيف. */
internal class SearchStreams(
    private val api: XtreamApi,
    private val kind: Kind,
) : suspend () -> List<Media> {
    override suspend fun invoke(): List<Media> = api.streams(kind, null)
}
