/*
 * Holds the brand name and logo URL as Compose state, so composables that read them recompose when
 * apply changes them.
 */
package com.valrador.iptv.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * اسم العلامة وشعارها كحالة Compose قابلة للمراقبة.
 */
object Brand {
    var name by mutableStateOf("DIAMOND TV")
    var logoUrl by mutableStateOf("")

    fun apply(name: String, logoUrl: String) {
        // A blank name keeps the current one, while the logo URL is replaced unconditionally.
        if (name.isNotBlank()) this.name = name
        this.logoUrl = logoUrl
    }
}
