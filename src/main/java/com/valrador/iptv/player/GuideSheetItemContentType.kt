/*
 * Turns a list index into the content type of that EPG item.
 */
package com.valrador.iptv.player

class GuideSheetItemContentType(
    private val itemContentType: (Any?) -> Any?,
    private val epg: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = itemContentType(epg[index])
}
