/*
 * Draws the security part of a settings column, with one row for the app PIN lock and one for
 * locking adult sections. Because invoke is a composable extension on ColumnScope, it must be
 * called inside a Column. Local state copies the store's flags and is updated together with each
 * store write. Setting or changing the PIN both navigate to the "setpin" route, while turning the
 * PIN off or toggling the adult lock writes straight to the store and Session.
 */
package com.valrador.iptv.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.navigation.NavController
import com.valrador.iptv.data.Session
import com.valrador.iptv.data.Store
import com.valrador.iptv.ui.theme.Muted
import com.valrador.iptv.ui.toast
import com.valrador.iptv.ui.tvFocus

internal class SettingsSecuritySection(
    private val nav: NavController,
    private val store: Store,
    private val ctx: Context,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Both states are read from the store only on first composition, and later writes update
        // them by hand.
        var pinState by remember { mutableStateOf(store.pinEnabled) }
        var lockState by remember { mutableStateOf(store.lockAdult) }

        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("قفل التطبيق برمز", fontWeight = FontWeight.Medium)
                Text(if (pinState) "مفعّل — يُطلب الرمز عند فتح التطبيق" else "غير مفعّل", color = Muted, style = MaterialTheme.typography.bodySmall)
            }
            // While the PIN is on, the switch is always checked, so any change turns protection
            // off: it clears the PIN and marks Session unlocked.
            if (pinState) {
                // إيقاف التبديل يحذف الرمز ويفتح الجلسة
                Switch(checked = true, onCheckedChange = {
                    store.pin = null; Session.unlocked = true
                    pinState = false
                    toast(ctx, "أُلغيت الحماية")
                })
            } else {
                Button(onClick = { nav.navigate("setpin") }, modifier = Modifier.tvFocus()) { Text("تعيين رمز") }
            }
        }
        // The change-PIN button only appears while the PIN is on, and it uses the same route as
        // setting a new one.
        if (pinState) {
            OutlinedButton(onClick = { nav.navigate("setpin") }, modifier = Modifier.tvFocus()) { Text("تغيير الرمز") }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("قفل أقسام +18", fontWeight = FontWeight.Medium)
                Text("إخفاء الأقسام ذات المحتوى الإباحي خلف الرمز", color = Muted, style = MaterialTheme.typography.bodySmall)
            }
            // Any toggle resets Session.adultUnlocked, so adult sections ask again. If no PIN is
            // set, the flag is still saved and a toast only warns.
            Switch(checked = lockState, onCheckedChange = {
                lockState = it; store.lockAdult = it; Session.adultUnlocked = false
                if (it && !store.pinEnabled) toast(ctx, "عيّن رمز حماية ليعمل القفل")
            })
        }
    }
}
