/*
 * Shows three entry screens: a timed intro, a splash that tries to log back in with the last
 * stored account, and a login form for Xtream credentials or an M3U playlist URL. The splash and
 * the form both log in through loginAccount, which calls Session.connect with save = true, so each
 * successful login is kept in Session.store. The splash and the form both read the last account
 * from Session.store, and the form also reads and edits its saved profile list. On the form, a
 * loading flag lets only one login run at a time; its outcome either calls onLoggedIn or shows a
 * message from friendly().
 */
package com.valrador.iptv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valrador.iptv.data.Account
import com.valrador.iptv.data.Session
import com.valrador.iptv.data.UserInfo
import com.valrador.iptv.data.attempt
import com.valrador.iptv.data.friendly
import com.valrador.iptv.ui.Brand
import com.valrador.iptv.ui.DevCredit
import com.valrador.iptv.ui.DevCreditLine
import com.valrador.iptv.ui.SakrOmarLogo
import com.valrador.iptv.ui.TvIcon
import com.valrador.iptv.ui.theme.Accent
import com.valrador.iptv.ui.theme.Danger
import com.valrador.iptv.ui.theme.Muted
import com.valrador.iptv.ui.theme.Surface1
import com.valrador.iptv.ui.tvFocus
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Logs in with [acc] and keeps it among the saved accounts. */
suspend fun loginAccount(acc: Account): UserInfo = Session.connect(acc, save = true)

/**
 * Both the 2200 ms timer and a tap anywhere on the screen call onDone, so the caller receives
 * whichever comes first and may also receive the other.
 */
@Composable
fun IntroScreen(onDone: () -> Unit) {
    // Keyed on Unit, the effect starts once when the screen enters composition and is cancelled if
    // it leaves, so recomposition does not restart the timer.
    LaunchedEffect(Unit) {
        delay(2200)
        onDone()
    }
    Box(Modifier.fillMaxSize().clickable { onDone() }) {
        Column(Modifier.align(Alignment.Center), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            TvIcon(Modifier.size(104.dp))
            Text(Brand.name, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.ExtraBold)
        }
        // A second column is pinned to the bottom centre, independent of the centred logo column,
        // so it stays at the screen edge on any height.
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(bottom = 34.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            SakrOmarLogo(62.dp, Modifier, true)
            DevCreditLine()
        }
    }
}

/**
 * Reports false at once when no last account is stored; otherwise it waits for a login with that
 * account and reports the success flag from attempt, so onDone is called exactly once per run of
 * the effect.
 */
@Composable
fun SplashScreen(onDone: (loggedIn: Boolean) -> Unit) {
    LaunchedEffect(Unit) {
        val last = Session.store.last
        if (last == null) {
            onDone(false)
            return@LaunchedEffect
        }
        // The login saves the account again (save = true), and only isSuccess is used, so the
        // failure reason is dropped here.
        val ok = attempt { loginAccount(last) }.isSuccess
        onDone(ok)
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.spacedBy(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            TvIcon(Modifier.size(90.dp))
            Text(Brand.name, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.ExtraBold)
            CircularProgressIndicator(color = Accent)
        }
        DevCredit(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(bottom = 28.dp))
    }
}

/**
 * Typed fields use rememberSaveable so they survive configuration changes, while showPass,
 * loading, error and the profile list use remember and reset. For code-activated users the form
 * starts empty and the saved-accounts section never appears, because profiles stays an empty list.
 */
@Composable
fun LoginScreen(onLoggedIn: () -> Unit, onCancel: () -> Unit = {}) {
    val store = Session.store
    // Code-activated users get no prefilled account and no saved account list.
    val codeUser = Session.isCodeUser()
    // Without keys, remember reads store.last once, so a later change to the store does not
    // overwrite what the user is typing.
    val prefillAccount = remember { if (codeUser) null else store.last }
    var name by rememberSaveable { mutableStateOf(prefillAccount?.name ?: "") }
    var url by rememberSaveable { mutableStateOf(prefillAccount?.url ?: "") }
    var user by rememberSaveable { mutableStateOf(prefillAccount?.user ?: "") }
    var pass by rememberSaveable { mutableStateOf(prefillAccount?.pass ?: "") }
    var showPass by remember { mutableStateOf(false) }
    var m3uMode by rememberSaveable { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // The list is kept as state so that reassigning it after a delete recomposes the
    // saved-accounts section.
    var profiles by remember { mutableStateOf(if (codeUser) emptyList() else store.profiles()) }
    val scope = rememberCoroutineScope()
    // This style forces left-to-right text for the URL, user name and password fields, so they
    // read correctly inside a right-to-left layout.
    val ltr = LocalTextStyle.current.copy(textDirection = TextDirection.Ltr)

    // The early return on loading blocks a second login from a double tap or a tap on a saved row
    // while one is still running. The error is cleared before the coroutine starts, so an old
    // message disappears as soon as a new attempt begins.
    fun login(a: Account) {
        if (loading) return
        loading = true
        error = null
        // The coroutine runs in the composition scope, so it is cancelled if the screen leaves
        // composition before the login finishes.
        scope.launch {
            attempt { loginAccount(a) }
                .onSuccess { onLoggedIn() }
                .onFailure { error = it.friendly() }
            // Resetting after either outcome re-enables the submit button and the saved rows once
            // a failed attempt has shown its message.
            loading = false
        }
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // Width is capped so the form keeps comfortable margins on wide screens.
        Column(
            Modifier.widthIn(max = 480.dp).fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                TvIcon(Modifier.size(48.dp))
                Column {
                    Text("تسجيل الدخول", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    // In M3U mode the subtitle is an empty string, so the row keeps its height but
                    // shows no text.
                    Text(if (m3uMode) "" else "بيانات اشتراك Xtream Codes", color = Muted)
                }
            }

            // This button calls onCancel, which defaults to a no-op, so it does nothing unless the
            // caller supplies a handler.
            Button(
                onClick = onCancel,
                modifier = Modifier.fillMaxWidth().height(50.dp).tvFocus(),
            ) { Text("الرجوع", fontSize = 17.sp, fontWeight = FontWeight.Bold) }

            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                HorizontalDivider(Modifier.weight(1f))
                Text("أو أدخل بياناتك يدويًا", color = Muted, style = MaterialTheme.typography.bodySmall)
                HorizontalDivider(Modifier.weight(1f))
            }

            // Switching mode clears the error but keeps every field; user and pass stay in state
            // while hidden in M3U mode and are not sent with an M3U account.
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                SegmentedButton(
                    selected = !m3uMode, onClick = { m3uMode = false; error = null },
                    shape = SegmentedButtonDefaults.itemShape(0, 2),
                ) { Text("Xtream") }
                SegmentedButton(
                    selected = m3uMode, onClick = {
                        m3uMode = true
                        error = null
                    },
                    shape = SegmentedButtonDefaults.itemShape(1, 2),
                ) { Text("M3U") }
            }

            OutlinedTextField(name, { name = it }, label = { Text("اسم الحساب (اختياري)") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            // Trimming on each change removes leading and trailing spaces as they are typed, so
            // pasted URLs with surrounding whitespace are cleaned at once.
            OutlinedTextField(
                url, { url = it.trim() }, textStyle = ltr, modifier = Modifier.fillMaxWidth(),
                label = { Text(if (m3uMode) "رابط قائمة M3U" else "رابط السيرفر") },
                placeholder = { Text(if (m3uMode) "http://example.com/playlist.m3u" else "http://example.com:8080") },
                singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            )
            if (!m3uMode) {
                OutlinedTextField(
                    user, { user = it.trim() }, textStyle = ltr, modifier = Modifier.fillMaxWidth(),
                    label = { Text("اسم المستخدم") }, leadingIcon = { Icon(Icons.Default.Person, null) }, singleLine = true,
                )
                // Unlike the URL and user name, the password is not trimmed, so spaces are kept; a
                // password made only of spaces still leaves the submit button disabled.
                OutlinedTextField(
                    pass, { pass = it }, textStyle = ltr, modifier = Modifier.fillMaxWidth(),
                    label = { Text("كلمة المرور") },
                    leadingIcon = { Icon(Icons.Default.Lock, null) },
                    visualTransformation = if (showPass) VisualTransformation.None else PasswordVisualTransformation(),
                    // Focusable toggle for showing or hiding the password.
                    trailingIcon = {
                        TextButton(onClick = { showPass = !showPass }) {
                            Text(if (showPass) "إخفاء" else "إظهار", fontSize = 12.sp, color = Accent, fontWeight = FontWeight.Bold)
                        }
                    },
                    singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                )
            }

            // Shows the message from the last failed login, placed just above the submit button.
            error?.let { Text(it, color = Danger) }

            Button(
                onClick = {
                    // A server URL without a scheme defaults to http.
                    fun withScheme(u: String): String =
                        if (u.startsWith("http://", true) || u.startsWith("https://", true)) u else "http://$u"
                    if (m3uMode) {
                        // An M3U account has an empty user and password and passes true as the
                        // fifth argument, which the Xtream branch below leaves at its default.
                        login(
                            Account(
                                name.trim(),
                                withScheme(url).trimEnd('/'),
                                "",
                                "",
                                true,
                            ),
                        )
                    } else {
                        login(
                            Account(
                                name.trim(),
                                withScheme(url).trimEnd('/'),
                                user,
                                pass,
                            ),
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth().height(52.dp).tvFocus(),
                enabled = !loading && url.isNotBlank() && (m3uMode || (user.isNotBlank() && pass.isNotBlank())),
            ) { Text(if (loading) "جاري التحقق..." else "دخول", fontSize = 18.sp, fontWeight = FontWeight.Bold) }

            // Tapping a saved row logs in with the stored account exactly as it was saved, and the
            // same loading flag guards it as it guards the submit button.
            if (profiles.isNotEmpty()) {
                Text("الحسابات المحفوظة", color = Muted, modifier = Modifier.padding(top = 8.dp))
                profiles.forEach { a ->
                    Row(
                        Modifier.fillMaxWidth().tvFocus().clip(RoundedCornerShape(12.dp)).background(Surface1).clickable { login(a) }
                            .padding(start = 14.dp, top = 6.dp, bottom = 6.dp, end = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(a.label, fontWeight = FontWeight.Bold)
                            Text(a.url, color = Muted, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        // After a delete, the list is read back from the store instead of being
                        // filtered locally, so the screen always shows what the store now holds.
                        IconButton(onClick = {
                            store.deleteProfile(a)
                            profiles = store.profiles()
                        }) { Icon(Icons.Default.Delete, "حذف", tint = Color(0xFFF44336)) }
                    }
                }
            }
            DevCredit(Modifier.fillMaxWidth().padding(top = 18.dp, bottom = 8.dp))
        }
    }
}
