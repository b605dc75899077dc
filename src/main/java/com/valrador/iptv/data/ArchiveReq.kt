/*
 * Groups a stream id with start seconds, duration minutes and title.
 */
package com.valrador.iptv.data

data class ArchiveReq(val streamId: String, val startSec: Long, val durationMin: Int, val title: String)
