package com.valrador.iptv.data

/** جهاز مسجَّل. */
data class Device(
    val deviceId: String,
    val codeHash: String,
    val version: String,
    val platform: String,
    val blocked: Boolean,
    val firstEpoch: Long,
    val lastEpoch: Long,
)
