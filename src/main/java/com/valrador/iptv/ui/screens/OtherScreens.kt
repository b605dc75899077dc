/*
 * Three screens built on the shared Session: a debounced search across live, movie and series
 * catalogues, a grid of favorites or recent history, and a scrollable settings page. Each screen
 * reads the API client, account and store from Session during composition. Where a required piece
 * is missing, it shows a message instead of content. Taps on series and movies open their detail
 * routes through NavController, while other items go straight to the player. Settings writes most
 * choices to the store at once, but the user agent only on an explicit button press; Section and
 * InfoRow give that page its panel and label-value layout.
 */
package com.valrador.iptv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.navigation.NavController

import com.valrador.iptv.data.Kind
import com.valrador.iptv.data.Media
import com.valrador.iptv.data.Session
import com.valrador.iptv.data.attempt
import com.valrador.iptv.ui.AppTopBar
import com.valrador.iptv.ui.DevCredit
import com.valrador.iptv.ui.Message
import com.valrador.iptv.ui.toast
import com.valrador.iptv.ui.tvFocus
import com.valrador.iptv.ui.theme.Accent
import com.valrador.iptv.ui.theme.applyTheme
import com.valrador.iptv.ui.theme.Danger
import com.valrador.iptv.ui.theme.Muted
import com.valrador.iptv.ui.theme.Palettes
import com.valrador.iptv.ui.theme.Surface1
import com.valrador.iptv.ui.theme.themeIndex

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.delay

/**
 * Needs both an API client and an account; if either is null the screen shows only the
 * expired-session message and returns before any state is created.
 */
@Composable
fun SearchScreen(nav: NavController) {
    val api = Session.api
    val account = Session.account
    if (api == null || account == null) {
        Message("انتهت الجلسة، ارجع للرئيسية")
        return
    }
    val context = LocalContext.current

    // The query is saveable, so it survives recreation, while results are plain remembered state;
    // after recreation the query effect runs again and refills them.
    var query by rememberSaveable { mutableStateOf("") }
    val results = remember { mutableStateOf<List<Pair<Kind, List<Media>>>?>(null) }
    val searching = remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }

    // requestFocus throws when the requester is not yet attached to a node, so runCatching
    // swallows that case and the field simply opens unfocused.
    LaunchedEffect(Unit) { focus.runCatching { requestFocus() } }

    // Keyed on the query, so every keystroke cancels the running effect and starts a new one, and
    // a cancelled run never reaches the assignment to results. For example, typing "ab" then "abc"
    // within 450 ms cancels the first run during its delay, and only "abc" is searched.
    LaunchedEffect(query) {
        val q = query.trim()
        // Queries under two characters after trimming clear the results, so the screen falls back
        // to the hint message instead of showing stale hits.
        if (q.length < 2) {
            results.value = null
            searching.value = false
            return@LaunchedEffect
        }
        // debounce typing before hitting the server
        delay(450)
        searching.value = true
        val out = mutableListOf<Pair<Kind, List<Media>>>()
        // Kinds are fetched one after another in a fixed order, so sections always appear as live,
        // then movies, then series, and out always ends with three entries even when some are
        // empty.
        for (kind in listOf(Kind.LIVE, Kind.VOD, Kind.SERIES)) {
            // A failed fetch for one kind yields an empty list instead of aborting the whole
            // search, so the other kinds still show their hits.
            val list = attempt { SearchStreams(api, kind)() }.getOrDefault(emptyList())
            // Matching is a case-insensitive substring test on the name, capped at the first 60
            // hits per kind to keep each row bounded.
            val hits = list.filter { it.name.contains(q, ignoreCase = true) }.take(60)
            out += kind to hits
        }
        results.value = out
        searching.value = false
    }

    Column(Modifier.fillMaxSize()) {
        AppTopBar("بحث شامل", onBack = { nav.popBackStack() })
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .focusRequester(focus),
            placeholder = { Text("ابحث في الأفلام والمسلسلات والقنوات...") },
            leadingIcon = { Text("🔍") },
            trailingIcon = {
                if (query.isNotEmpty())
                    IconButton(onClick = { query = "" }) { Text("✕") }
            },
            singleLine = true,
        )
        // searching only becomes true after the debounce delay, so the bar appears once fetching
        // begins, not while the user is still typing.
        if (searching.value) {
            LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 6.dp),
                color = Accent,
            )
        }

        val res = results.value
        when {
            // Null results cover two states: a query too short to search, or a valid query still
            // inside its debounce or first fetch. The message is chosen by re-checking the query
            // length.
            res == null -> Message(
                if (query.trim().length < 2) "اكتب حرفين على الأقل للبحث في كل المحتوى"
                else "جارٍ البحث… أول بحث قد يستغرق لحظات",
            )
            // Because results always hold three entries, the no-results message appears only when
            // every kind came back empty.
            res.all { it.second.isEmpty() } ->
                Message("لا توجد نتائج لـ \"${query.trim()}\"")
            else -> LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Kinds with no hits are dropped here so no empty heading or row is drawn; each
                // remaining kind becomes one heading item and one horizontal row item.
                res.filter { it.second.isNotEmpty() }.forEach { (kind, list) ->
                    item { SearchKindHeader(kind, list)(this) }
                    item { SearchRow(list, kind, context, nav, account)(this) }
                }
            }
        }
    }
}

/**
 * Shows favorites when type is "fav" and the recent history for any other value, both scoped to
 * the current account.
 */
@Composable
fun SavedScreen(nav: NavController, type: String) {
    val account = Session.account ?: run {
        Message("انتهت الجلسة، ارجع للرئيسية")
        return
    }
    val context = LocalContext.current
    val store = Session.store
    val isFav = type == "fav"

    // list holds a snapshot copied from the store and changes only through reload, so every store
    // mutation below is followed by a reload call.
    val list = remember { mutableStateOf(emptyList<Media>()) }
    val tick = remember { mutableIntStateOf(0) }

    fun reload() = load(isFav, store, account, list)

    // Reloads each time the screen resumes, such as when returning from the player, so items
    // played meanwhile show up. The type key also forces a reload when the screen switches between
    // the two lists.
    LifecycleResumeEffect(type) {
        reload()
        tick.intValue++
        onPauseOrDispose { }
    }

    Column(Modifier.fillMaxSize()) {
        AppTopBar(
            title = if (isFav) "المفضلة" else "شوهد مؤخرًا",
            onBack = { nav.popBackStack() },
        ) {
            // The clear action is offered only on the history list and only when it has entries;
            // the reload right after clearing empties the grid and brings up the empty message.
            if (!isFav && list.value.isNotEmpty())
                TextButton(onClick = { store.clearHistory(account); reload() }, modifier = Modifier.tvFocus()) { Text("مسح السجل") }
        }

        if (list.value.isEmpty()) {
            Message(
                if (isFav) "لا توجد عناصر مفضلة بعد.\nاضغط مطولًا على أي قناة أو فيلم أو مسلسل لإضافته."
                else "لم تشاهد شيئًا بعد.",
            )
        } else {
            // Adaptive columns fit as many cells of at least 130 dp as the width allows. On a 400
            // dp screen the 16 dp padding leaves 368 dp, which holds two columns (272 dp with the
            // gap) but not three (414 dp).
            LazyVerticalGrid(
                columns = GridCells.Adaptive(130.dp),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                content = GridContentLambda(list, context, nav, isFav, store, account, tick),
            )
        }
    }
}

/**
 * Unlike the other screens, it renders even with no account or user info, showing a dash or
 * fallback text for each missing value.
 */
@Composable
fun SettingsScreen(nav: NavController, onSwitchAccount: () -> Unit) {
    val account = Session.account
    val info = Session.userInfo
    val store = Session.store
    val context = LocalContext.current

    // These local copies, initialised from the store once, drive the controls. Each control
    // therefore writes both the copy and the store to keep them in step.
    var format by remember { mutableStateOf(store.liveFormat) }
    var ua by remember { mutableStateOf(store.userAgent) }

    Column(Modifier.fillMaxSize()) {
        AppTopBar("الإعدادات", onBack = { nav.popBackStack() })
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp)
                .widthIn(max = 720.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Section("الحساب") {
                // Code users see a fixed label instead of the account label, and their server and
                // username rows are hidden below.
                val displayName = if (Session.isCodeUser()) "مشترك مفعّل"
                    else account?.label ?: "—"
                InfoRow("الاسم", displayName)
                if (!Session.isCodeUser()) {
                    InfoRow("السيرفر", account?.url ?: "—")
                    InfoRow("المستخدم", info?.username ?: "—")
                }
                InfoRow("الحالة", info?.status ?: "—")
                InfoRow(
                    "تاريخ الانتهاء",
                    info?.expDate?.let {
                        // expDate is treated as seconds since the epoch and multiplied by 1000 for
                        // Date's millisecond constructor. The English locale keeps the month name
                        // in English whatever the device language, and a null date reads as
                        // unlimited.
                        SimpleDateFormat("d MMM yyyy", Locale.ENGLISH).format(Date(it * 1000))
                    } ?: "غير محدود",
                )
                // Missing counts fall back separately: zero for active connections and a dash for
                // the maximum.
                InfoRow(
                    "الاتصالات",
                    "${info?.activeConnections ?: "0"} / ${info?.maxConnections ?: "—"}",
                )
            }

            // The support panel appears only when an email is set, so a contact URL on its own is
            // never shown.
            Session.supportEmail?.let { email ->
                Section("الدعم والتواصل") {
                    InfoRow("البريد الإلكتروني", email)
                    // Only the text after the last slash is shown, so a value like "a/b/c"
                    // displays as "c".
                    Session.contactUrl?.let { InfoRow("واتساب", it.substringAfterLast("/")) }
                }
            }

            Section("المظهر") {
                Text(
                    "اختر ثيم التطبيق",
                    color = Muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The whole row and its radio button both apply and persist the same index, so
                // either tap target gives the same result; the radio compares against the current
                // themeIndex to mark the selection.
                Palettes.forEachIndexed { i, p ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .tvFocus(RoundedCornerShape(10.dp))
                            .clip(RoundedCornerShape(10.dp))
                            .clickable { applyTheme(i); store.themeIndex = i }
                            .padding(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        RadioButton(selected = themeIndex == i, onClick = { applyTheme(i); store.themeIndex = i })
                        // swatch: gradient of the palette's live colors + accent dot
                        Box(
                            Modifier
                                .size(54.dp, 26.dp)
                                .clip(RoundedCornerShape(6.dp))
                                .background(
                                    Brush.linearGradient(p.live.map { c -> Color(c) })
                                )
                                .border(1.dp, Color(0x33FFFFFF), RoundedCornerShape(6.dp)),
                        )
                        Box(
                            Modifier
                                .size(20.dp)
                                .clip(CircleShape)
                                .background(Color(p.accent)),
                        )
                        Text(p.name, fontWeight = FontWeight.Medium)
                    }
                }
            }

            Section("الحماية والتحكم") {
                with(SettingsSecuritySection(nav, store, context)) { invoke() }
            }

            // Choosing a format updates the local copy, for the radio state, and the store in one
            // step, with no separate save.
            Section("صيغة بث المباشر") {
                listOf(
                    "ts" to "MPEG-TS (.ts) — أفضل توافق وثبات",
                    "m3u8" to "HLS (.m3u8) — مناسب للشبكات الضعيفة",
                ).forEach { (key, label) ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .tvFocus(RoundedCornerShape(8.dp))
                            .clip(RoundedCornerShape(8.dp))
                            .clickable { format = key; store.liveFormat = key }
                            .padding(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = format == key, onClick = { format = key; store.liveFormat = key })
                        Text(label)
                    }
                }
                Text(
                    "إن فشلت قناة، يبدّل التطبيق الصيغة تلقائيًا. يدعم المشغّل HLS و DASH و TS و MP4 و MKV وغيرها.",
                    color = Muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            Section("متقدم") {
                // Edits change only the local copy. The store's user agent is updated only by the
                // save or restore buttons below, so leaving the screen without saving discards the
                // edit.
                OutlinedTextField(
                    value = ua,
                    onValueChange = { ua = it },
                    textStyle = LocalTextStyle.current.copy(textDirection = TextDirection.Ltr),
                    label = { Text("User-Agent") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Button(
                        onClick = { store.userAgent = ua; toast(context, "تم الحفظ") },
                        modifier = Modifier.tvFocus(),
                    ) { Text("حفظ") }
                    // Restore writes the built-in agent into both the field and the store at once,
                    // then confirms with a toast.
                    OutlinedButton(
                        onClick = { ua = "IPTVPlayer/1.0 (Linux; Android)"; store.userAgent = ua; toast(context, "تمت الاستعادة") },
                        modifier = Modifier.tvFocus(),
                    ) { Text("استعادة الافتراضي") }
                }
                Text(
                    "غيّره فقط إذا طلب مزود الخدمة User-Agent معيّن.",
                    color = Muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            Section("البيانات") {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // History is cleared only for the current account; with no account, the store
                    // is not touched.
                    OutlinedButton(
                        onClick = {
                            account?.let { store.clearHistory(it) }
                            toast(context, "تم مسح السجل")
                        },
                        modifier = Modifier.tvFocus(),
                    ) { Text("مسح السجل") }
                    // Asks the current API client to clear its cache; when there is no client, the
                    // call is skipped.
                    OutlinedButton(
                        onClick = {
                            Session.api?.clearCache()
                            toast(context, "تم تحديث البيانات")
                        },
                        modifier = Modifier.tvFocus(),
                    ) { Text("تحديث الكاش") }
                }
            }

            Section("المالك") {
                Text(
                    "إدارة الأجهزة المتصلة وإيقاف أي جهاز عن بُعد.",
                    color = Muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                Button(
                    onClick = { nav.navigate("owner") },
                    modifier = Modifier.tvFocus(),
                ) { Text("لوحة المالك") }
            }

            // Account switching is hidden for code users, who get only the exit button.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                if (!Session.isCodeUser()) {
                    Button(onClick = onSwitchAccount, modifier = Modifier.tvFocus()) { Text("تبديل الحساب") }
                }
                // Logout runs before the switch callback, so the session is already cleared when
                // the caller navigates away.
                OutlinedButton(
                    onClick = { Session.logout(); onSwitchAccount() },
                    modifier = Modifier.tvFocus(),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Danger),
                ) { Text("خروج") }
            }

            Text("الإصدار 1.4.0", color = Muted, style = MaterialTheme.typography.bodySmall)

            DevCredit(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp, bottom = 12.dp),
            )
        }
    }
}

/**
 * Wraps a group of settings in a rounded panel with an accent title. The content runs in
 * ColumnScope, so its children stack with 8 dp spacing under the title.
 */
@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Surface1)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(title, fontWeight = FontWeight.Bold, color = Accent, style = MaterialTheme.typography.titleMedium)
        content()
    }
}

@Composable
private fun InfoRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // The label has a fixed 130 dp width so values line up across rows. The value takes the
        // remaining width through weight and, with top alignment, long values wrap downward beside
        // the label.
        Text(label, color = Muted, modifier = Modifier.width(130.dp))
        Text(value, modifier = Modifier.weight(1f))
    }
}
