package com.valrador.iptv.data

/** Control flags and branding settings. */
data class Control(
        val enabled: Boolean,
        val message: String,
        val messageId: Int,
        val forceTheme: Int,
        val minVersion: Int,
        val requireCode: Boolean,
        val contact: String,
        val supportEmail: String,
        val brandName: String,
        val brandLogo: String,
        val brandAccent: Long,
        val brandLive: String,
)
