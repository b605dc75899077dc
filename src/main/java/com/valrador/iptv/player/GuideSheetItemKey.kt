/*
 * Turns a list index into the key of that EPG item.
 */
package com.valrador.iptv.player

class GuideSheetItemKey(
    private val itemKey: (Any?) -> Any?,
    private val epg: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = itemKey(epg[index])
}
