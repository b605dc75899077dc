/*
 * Where the owner's backend lives. Both values are settings (system properties), blank by default,
 * and a blank URL or key turns every DeviceMonitor and RemoteControl call off.
 */
package com.valrador.iptv.data

object SupabaseConfig {
    var url: String = System.getProperty("iptv.supabase.url").orEmpty()
    var key: String = System.getProperty("iptv.supabase.key").orEmpty()
    val enabled: Boolean get() = url.isNotBlank() && key.isNotBlank()
}
