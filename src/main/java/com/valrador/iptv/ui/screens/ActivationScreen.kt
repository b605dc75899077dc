/*
 * Shows the activation screen. The user types a code, which is uppercased, hashed and sent with
 * this device's id to DeviceMonitor.activate. On success the hash is stored, a playlist account is
 * fetched and connected if possible, and onActivated is called. Local state for the code, loading
 * flag and error message controls the button's enabled state, its spinner and the red error line.
 * Below the form are a support contact button, an email copy row and a device id copy row; the
 * first two appear only when Session provides a contact URL or an email.
 */
package com.valrador.iptv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valrador.iptv.data.Activation
import com.valrador.iptv.data.DeviceMonitor
import com.valrador.iptv.data.Session
import com.valrador.iptv.ui.Brand
import com.valrador.iptv.ui.DevCredit
import com.valrador.iptv.ui.TvIcon
import com.valrador.iptv.ui.toast
import com.valrador.iptv.ui.tvFocus
import com.valrador.iptv.ui.theme.Danger
import com.valrador.iptv.ui.theme.LiveBrush
import com.valrador.iptv.ui.theme.Muted
import com.valrador.iptv.ui.theme.OnAccent
import com.valrador.iptv.ui.theme.Surface1
import com.valrador.iptv.ui.theme.Surface2
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Standalone activation screen: the user only enters the activation code; connection
 * details are fetched from the server by the code's hash.
 */
@Composable
fun ActivationScreen(onActivated: () -> Unit) {
    // Every edit is uppercased with Locale.ROOT, so the hash always sees the same case whatever
    // the device locale; typing "ab1c" stores "AB1C".
    var code by remember { mutableStateOf("") }
    // Blocks a second submission. onClick returns early and the button is disabled while this is
    // true, and it is reset after every outcome branch.
    var loading by remember { mutableStateOf(false) }
    // Null hides the error text. It is cleared at the start of each attempt, so a stale message
    // never sits beside a new result.
    var error by remember { mutableStateOf<String?>(null) }
    // The scope is tied to this composition, so leaving the screen cancels an activation still in
    // progress.
    val scope = rememberCoroutineScope()
    val clip = LocalClipboardManager.current
    val ctx = LocalContext.current
    // The id is read once and remembered. The same value goes to activate and getPlaylist and
    // appears in the copy row, so what the user reports matches what the server saw.
    val myDevice = remember { Session.store.deviceId }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp).widthIn(max = 460.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterVertically),
    ) {
        Box(
            Modifier.size(96.dp).clip(RoundedCornerShape(24.dp)).background(LiveBrush),
            contentAlignment = Alignment.Center,
        ) { TvIcon(Modifier.size(58.dp)) }
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(Brand.name, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
            Text("أدخل كود الدخول لتفعيل التطبيق", color = Muted, textAlign = TextAlign.Center)
        }

        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Surface1).padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Forcing left-to-right text direction keeps the Latin code in typed order whatever
            // the direction of the surrounding text.
            OutlinedTextField(
                value = code, onValueChange = { code = it.uppercase(Locale.ROOT) },
                label = { Text("كود التفعيل") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                textStyle = MaterialTheme.typography.bodyLarge.copy(textDirection = TextDirection.Ltr),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
            )
            // Centered under the field only while a message is set.
            error?.let { Text(it, color = Danger, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth()) }
            Button(
                onClick = {
                    if (loading || code.isBlank()) return@Button
                    loading = true; error = null
                    scope.launch {
                        // Only the hash of the entered code is passed to the server calls below.
                        val hash = Activation.hash(code)
                        // A null result means the check itself failed, and is reported as a
                        // connection problem. Otherwise the result carries ok and a reason.
                        val result = DeviceMonitor.activate(hash, myDevice)
                        when {
                            result == null -> error = "تعذّر التحقق من الكود. تأكد من اتصالك بالإنترنت."
                            // Known reasons map to specific messages. Any other or missing reason
                            // falls through to the generic invalid-code message.
                            !result.ok -> error = when (result.reason) {
                                "expired" -> "انتهى اشتراكك. تواصل مع مزوّد الخدمة للتجديد."
                                "disabled" -> "هذا الاشتراك موقوف."
                                "device_limit" -> "تم الوصول للحد الأقصى من الأجهزة لهذا الاشتراك."
                                else -> "الكود غير صحيح."
                            }
                            else -> {
                                // The hash is saved before the playlist fetch, so activation still
                                // counts if fetching or connecting fails next.
                                Session.store.activatedHash = hash
                                // Attempt to auto-connect now.
                                val account = DeviceMonitor.getPlaylist(hash, myDevice)
                                // Errors from connect are swallowed by runCatching. onActivated
                                // runs even when account is null or connect throws, so the user
                                // always leaves this screen after a successful activation.
                                if (account != null) runCatching { Session.connect(account, true) }
                                onActivated()
                            }
                        }
                        // Runs after every branch, including success after onActivated. Without it
                        // the button would stay disabled after an error.
                        loading = false
                    }
                },
                modifier = Modifier.fillMaxWidth().height(52.dp).tvFocus(),
                enabled = !loading && code.isNotBlank(),
            ) {
                // The spinner takes the label's place, so the button keeps its 52dp height while a
                // request runs.
                if (loading) CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp, color = OnAccent)
                else Text("تفعيل", fontWeight = FontWeight.Bold)
            }
        }

        // Support contact link.
        Session.contactUrl?.let { url ->
            val uri = LocalUriHandler.current
            // openUri is wrapped in runCatching, so a device with no app to handle the URL does
            // not crash the screen.
            Button(
                onClick = { runCatching { uri.openUri(url) } },
                modifier = Modifier.fillMaxWidth().height(50.dp).tvFocus(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF25D366),
                    contentColor = Color(0xFF04210F),
                ),
            ) { Text("تواصل معنا للحصول على كود") }
        }

        // Email support (copy button).
        Session.supportEmail?.let { email ->
            Row(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Surface2)
                    .padding(start = 16.dp, end = 6.dp, top = 6.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("البريد الإلكتروني", color = Muted, style = MaterialTheme.typography.bodySmall)
                    Text(email, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                }
                // Puts the email on the clipboard and confirms with a toast, because a TV remote
                // makes selecting text awkward.
                TextButton(onClick = { clip.setText(AnnotatedString(email)); toast(ctx, "تم نسخ البريد") }) {
                    Text("نسخ")
                }
            }
        }

        // Device identifier (copy button).
        Row(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Surface2)
                .padding(start = 16.dp, end = 6.dp, top = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("معرّف جهازك", color = Muted, style = MaterialTheme.typography.bodySmall)
                Text(myDevice, fontWeight = FontWeight.Bold, fontSize = 18.sp)
            }
            // Copies the same remembered device id that was sent to the server, for the user to
            // give to support.
            TextButton(onClick = { clip.setText(AnnotatedString(myDevice)); toast(ctx, "تم نسخ المعرّف") }) {
                Text("نسخ")
            }
        }

        // Last item in the centered column, with extra top spacing.
        DevCredit(Modifier.fillMaxWidth().padding(top = 8.dp))
    }
}
