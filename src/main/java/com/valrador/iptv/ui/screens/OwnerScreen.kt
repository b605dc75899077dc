/*
 * The owner's panel: with the owner's secret it lists the devices the backend has seen and blocks
 * or unblocks one of them; a blocked device gets the block screen at its next start.
 */
package com.valrador.iptv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.valrador.iptv.data.Device
import com.valrador.iptv.data.DeviceMonitor
import com.valrador.iptv.ui.AppTopBar
import com.valrador.iptv.ui.toast
import com.valrador.iptv.ui.tvFocus
import com.valrador.iptv.ui.theme.Danger
import com.valrador.iptv.ui.theme.Muted
import com.valrador.iptv.ui.theme.Surface1
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Holds the typed secret, the last device list fetched, an error text and a busy flag as
 * remembered state. `load` fills these in, and each row's button calls the backend and then `load`
 * again, so the screen only ever shows what the backend last returned.
 */
@Composable
fun OwnerScreen(nav: NavController) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var secret by remember { mutableStateOf("") }
    // Null means nothing has loaded yet, which is different from an empty list. A failed reload
    // leaves the previous list on screen.
    var devices by remember { mutableStateOf<List<Device>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }

    // Clears any old error and sets the busy flag before launching. `DeviceMonitor.listDevices`
    // returns null on any failure (a wrong secret, an error status or no connection), so null
    // shows the error and any other result replaces the list.
    fun load() {
        loading = true; error = null
        scope.launch {
            // The secret is trimmed here and in the block call, so stray spaces around the typed
            // secret are not sent.
            val list = DeviceMonitor.listDevices(secret.trim())
            if (list == null) error = "تعذّر جلب الأجهزة. تحقق من الرمز السري والاتصال." else devices = list
            loading = false
        }
    }

    Column(Modifier.fillMaxSize()) {
        AppTopBar("لوحة المالك", onBack = { nav.popBackStack() })
        Column(Modifier.fillMaxSize().padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedTextField(
                secret, { secret = it }, Modifier.fillMaxWidth(), singleLine = true,
                label = { Text("الرمز السري للمالك") }, visualTransformation = PasswordVisualTransformation(),
            )
            // Disabled while a load is running and while the field is blank, so a second tap
            // cannot start overlapping loads.
            Button(onClick = { load() }, enabled = !loading && secret.isNotBlank(), modifier = Modifier.tvFocus()) {
                Text("عرض الأجهزة")
            }
            error?.let { Text(it, color = Danger) }
            // Copied into a local value so the null checks below can smart-cast it; the delegated
            // state property cannot be smart-cast.
            val list = devices
            // Shown only after a successful load that returned no devices; before any load,
            // nothing appears.
            if (list != null && list.isEmpty()) Text("لا توجد أجهزة مسجّلة بعد.", color = Muted)
            if (list != null) LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(list) { d ->
                    DeviceRow(d) {
                        scope.launch {
                            // Asks for the opposite of the flag this row was drawn with, and uses
                            // the secret as it is typed now. On success the whole list is
                            // reloaded, so the row shows the backend's state rather than a local
                            // flip. On failure only a toast appears.
                            if (DeviceMonitor.setBlocked(secret.trim(), d.deviceId, !d.blocked)) load()
                            else toast(ctx, "تعذّر تنفيذ الأمر")
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun DeviceRow(d: Device, onToggle: () -> Unit) {
    // `lastEpoch` is taken as seconds and multiplied into milliseconds, so 20 becomes 20000 ms. It
    // is formatted in the device's default time zone, with English month names.
    val seen = SimpleDateFormat("d MMM yyyy HH:mm", Locale.ENGLISH).format(Date(d.lastEpoch * 1000))
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Surface1).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 lets the texts take the leftover width, so the toggle button keeps its size at
        // the row's end.
        Column(Modifier.weight(1f)) {
            Text(d.deviceId, fontWeight = FontWeight.Bold)
            Text("${d.platform} · ${d.version} · آخر ظهور: $seen", color = Muted, style = MaterialTheme.typography.bodySmall)
            if (d.blocked) Text("موقوف", color = Danger, style = MaterialTheme.typography.bodySmall)
        }
        // The label follows the same `blocked` flag that `onToggle` inverts, so the button names
        // the action it performs.
        OutlinedButton(onClick = onToggle, modifier = Modifier.tvFocus()) { Text(if (d.blocked) "إلغاء الإيقاف" else "إيقاف") }
    }
}
