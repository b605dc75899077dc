/*
 * A function object that ignores its argument and always returns null.
 */
package com.valrador.iptv.player

object GuideSheetNullLambda : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
