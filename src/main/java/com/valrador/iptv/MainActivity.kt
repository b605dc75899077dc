package com.valrador.iptv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

import com.valrador.iptv.data.DeviceMonitor
import com.valrador.iptv.data.Kind
import com.valrador.iptv.data.RemoteControl
import com.valrador.iptv.data.Session
import com.valrador.iptv.ui.Brand
import com.valrador.iptv.ui.TvIcon
import com.valrador.iptv.ui.screens.ActivationScreen
import com.valrador.iptv.ui.screens.BrowseScreen
import com.valrador.iptv.ui.screens.HomeScreen
import com.valrador.iptv.ui.screens.IntroScreen
import com.valrador.iptv.ui.screens.LockScreen
import com.valrador.iptv.ui.screens.LoginScreen
import com.valrador.iptv.ui.screens.MovieScreen
import com.valrador.iptv.ui.screens.OwnerScreen
import com.valrador.iptv.ui.screens.SavedScreen
import com.valrador.iptv.ui.screens.SearchScreen
import com.valrador.iptv.ui.screens.SeriesScreen
import com.valrador.iptv.ui.screens.SetPinScreen
import com.valrador.iptv.ui.screens.SettingsScreen
import com.valrador.iptv.ui.screens.SplashScreen
import com.valrador.iptv.ui.theme.applyBrandColors
import com.valrador.iptv.ui.theme.applyTheme
import com.valrador.iptv.ui.theme.Bg
import com.valrador.iptv.ui.theme.IptvTheme
import com.valrador.iptv.ui.theme.Muted
import com.valrador.iptv.ui.theme.Palettes
import com.valrador.iptv.ui.theme.TextMain

/**
 * نقطة البداية: تُهيّئ الجلسة، وتطبّق الثيم والهوية المحفوظين، ثم تعرض البوابة والملاحة.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Session.init(this)
        val store = Session.store
        applyTheme(store.themeIndex)
        Brand.apply(store.brandName, store.brandLogo)
        applyBrandColors(store.brandAccent, RemoteControl.parseColors(store.brandLive))
        setContent {
            IptvTheme {
                Surface(Modifier.fillMaxSize(), color = Bg, contentColor = TextMain) { RemoteGate { AppNav() } }
            }
        }
    }
}

/**
 * بوابة التحكّم عن بُعد (Remote Control). قبل عرض أي شيء يقرأ [RemoteControl]:
 *  - معطّل / ‎minVersion‎ أعلى من إصدار التطبيق ⇒ شاشة إيقاف مع رسالة.
 *  - ‎requireCode مع بيانات تفعيل: يُختبر الرمز المحفوظ؛ غير صالح أو مسحوب ⇒
 *    يُطلب رمز جديد (شاشة التفعيل). رمز سارٍ ⇒ يدخل دون مضايقة.
 *  - بعدها يُرسَل ping؛ إن أعاد ‎stopped‎ ⇒ شاشة إيقاف.
 *  - ورسالة جديدة تُعرض مرة واحدة.
 * كل هذا متسامح: فشل الشبكة لا يحظر المستخدم الشرعي.
 */
@Composable
fun RemoteGate(content: @Composable () -> Unit) {
    var blocked by remember { mutableStateOf<String?>(null) }
    var announce by remember { mutableStateOf<String?>(null) }
    var needCode by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // اجلب عنوان الدعم أوّلًا فيظهر مهما كانت نتيجة التحكّم عن بُعد (متسامح إن تعذّر).
        Session.contactUrl = DeviceMonitor.getContact()
        val rc = RemoteControl.fetch() ?: return@LaunchedEffect
        // خذ معلومات الدعم من اللوحة فورًا.
        Session.supportEmail = rc.supportEmail.ifBlank { null }
        if (Session.contactUrl.isNullOrBlank() && rc.contact.isNotBlank()) Session.contactUrl = rc.contact
        // الهوية البصرية: الاسم + الشعار + اللونان، تُطابق دائمًا آخر ما في اللوحة.
        Brand.apply(rc.brandName, rc.brandLogo)
        Session.store.brandName = rc.brandName
        Session.store.brandLogo = rc.brandLogo
        Session.store.brandAccent = rc.brandAccent
        Session.store.brandLive = rc.brandLive
        applyBrandColors(rc.brandAccent, RemoteControl.parseColors(rc.brandLive))
        // فرض نمط الألوان إن حدّدته اللوحة (forceTheme ≥ 0) — يطغى على اختيار المستخدم.
        if (rc.forceTheme in Palettes.indices) {
            applyTheme(rc.forceTheme); Session.store.themeIndex = rc.forceTheme
        }
        when {
            !rc.enabled -> {
                blocked = rc.message.ifBlank { "التطبيق متوقف حاليًا من قبل المالك." }
                return@LaunchedEffect
            }
            rc.minVersion > 5 -> {
                blocked = rc.message.ifBlank { "يتوفّر تحديث مطلوب. يرجى تثبيت أحدث نسخة من التطبيق." }
                return@LaunchedEffect
            }
            rc.requireCode -> {
                // اختبر الرمز المحفوظ أوّلًا؛ لا يطلب رمز جديد إلا إن كان غير صالح/مسحوب.
                val did = Session.store.deviceId
                val saved = Session.store.activatedHash
                val v = saved?.let { DeviceMonitor.activate(it, did) }
                when {
                    v?.ok == true -> Session.trialDaysLeft = null   // ساري
                    v != null || saved == null -> {                 // مسحوب/منتهٍ أو لا رمز ⇒ طلب رمز جديد
                        if (saved != null) Session.store.activatedHash = null
                        needCode = true; return@LaunchedEffect
                    }
                    else -> Session.trialDaysLeft = null            // تعذّر التحقق ⇒ متسامح
                }
            }
        }
        // ping؛ القيمة true تعني أن الجهاز موقوف.
        val beat = DeviceMonitor.ping(
            Session.store.deviceId, Session.store.activatedHash,
            "1.4.0", "android"
        )
        if (beat == true) { blocked = "تم إيقاف هذا الجهاز من قبل المالك."; return@LaunchedEffect }
        if (rc.message.isNotBlank() && rc.messageId > Session.store.lastMsgId) {
            announce = rc.message; Session.store.lastMsgId = rc.messageId
        }
    }
    val msg = blocked
    when {
        msg != null -> { BlockScreen(msg); return }
        needCode -> { ActivationScreen(onActivated = { needCode = false }); return }   // ⇒ يمرّ للمحتوى
        else -> content()
    }
    val a = announce
    if (a != null) AlertDialog(
        onDismissRequest = { announce = null },
        confirmButton = { TextButton(onClick = { announce = null }) { Text("حسنًا") } },
        title = { Text("رسالة من المالك") },
        text = { Text(a) }
    )
}

@Composable
private fun BlockScreen(message: String) {
    Column(
        Modifier.fillMaxSize().padding(28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically)
    ) {
        TvIcon(Modifier.size(72.dp))   // اللوغو الرسمي
        Text(Brand.name, fontWeight = FontWeight.ExtraBold)
        Text(
            message,
            color = Muted,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium
        )
    }
}

/**
 * جذر الملاحة. يبدأ بشاشة المقدّمة ثم ينتقل إلى القفل أو الرئيسية أو السبلاش أو تسجيل الدخول.
 * عند نجاح الدخول تستبدل الشاشة الحالية بالرئيسية ليتعذّر الرجوع إليها بزر الرجوع.
 */
@Composable
fun AppNav() {
    val nav = rememberNavController()
    // الوجهة بعد الإقلاع حسب وجود جلسة.
    val dest = when {
        Session.api != null || Session.m3u -> "home"
        Session.store.last != null -> "splash"
        else -> "login"
    }
    // ابدأ بشاشة القفل إن كان PIN مفعّلًا ولم يُفتح القفل بعد، ثم تُكمل للوجهة.
    val startDest = if (Session.store.pinEnabled && !Session.unlocked) "lock" else dest
    NavHost(navController = nav, startDestination = "intro") {
        composable("intro") {
            IntroScreen(onDone = {
                nav.navigate(startDest) { popUpTo("intro") { inclusive = true } }
            })
        }
        composable("lock") {
            LockScreen(onUnlocked = { nav.navigate(dest) { popUpTo("lock") { inclusive = true } } })
        }
        composable("splash") {
            SplashScreen(onDone = { ok ->
                nav.navigate(if (ok) "home" else "login") {
                    popUpTo("splash") { inclusive = true }
                }
            })
        }
        composable("login") {
            LoginScreen(
                onLoggedIn = {
                    nav.navigate("home") { popUpTo("login") { inclusive = true } }
                },
                onCancel = { nav.navigate("activation") }
            )
        }
        composable("activation") {
            ActivationScreen(onActivated = {
                nav.navigate(if (Session.api != null || Session.m3u) "home" else "login") {
                    popUpTo("activation") { inclusive = true }
                }
            })
        }
        composable("home") {
            HomeScreen(nav, onSwitchAccount = {
                nav.navigate("login") { popUpTo("home") { inclusive = true } }
            })
        }
        composable("browse/{kind}") { b ->
            val k = runCatching {
                Kind.valueOf(b.arguments?.getString("kind") ?: "")
            }.getOrDefault(Kind.LIVE)
            BrowseScreen(nav, k)
        }
        composable("movie") { MovieScreen(nav) }
        composable("series") { SeriesScreen(nav) }
        composable("search") { SearchScreen(nav) }
        composable("saved/{type}") { b ->
            SavedScreen(nav, b.arguments?.getString("type") ?: "fav")
        }
        composable("settings") {
            SettingsScreen(nav, onSwitchAccount = {
                nav.navigate("login") { popUpTo(nav.graph.id) { inclusive = true } }
            })
        }
        composable("setpin") {
            SetPinScreen(onDone = { nav.popBackStack() })
        }
        composable("owner") {
            OwnerScreen(nav)
        }
    }
}
