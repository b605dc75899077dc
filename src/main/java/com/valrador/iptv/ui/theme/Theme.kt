/*
 * Holds the app's color tokens as global observable Compose state, a fixed list of palettes, and
 * the two functions that rewrite those tokens. applyTheme copies one palette into every token and
 * then reapplies any stored brand accent and live gradient. applyBrandColors stores those brand
 * values and applies them at once. IptvTheme reads the tokens during composition to build a light
 * or dark Material color scheme, so any write by either function recomposes the screens that read
 * them. When the brand overrides are set, they win whichever function ran last.
 */
package com.valrador.iptv.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// ── Theme tokens: نظام ألوان موحّد لكل الواجهات ───────────────────────────
//
// نُعرّف الألوان الدلالية للواجهة (خلفية/أسطح/خطوط/نص/لمسات) وفُرَش التدرّج
// (Live/Movies/Series) كخصائص Compose قابلة للملاحظة (mutableStateOf)، فعند
// تغيير قيمها تُلتقط القراءات ويُعاد الرسم بالألوان الجديدة تلقائيًا.
//
// الثيم يأخذ قيمه من [Palettes] عبر [applyTheme].
// [brandAccentOverride]/[brandLiveOverride] تحفظ لون اللمسة وتدرّج البث
// ليُطبَّقا فوق أي قالب مختار.

// Background / surfaces
var Bg by mutableStateOf(Color(0xFF070B1A))
/**
 * These starting values, like Bg above, match the palette at index 3 in Palettes, so screens have
 * colors before applyTheme first runs.
 */
var Surface1 by mutableStateOf(Color(0xFF111A38))
/**
 * Surface2 also fills the secondaryContainer and surfaceVariant roles in IptvTheme's color scheme.
 */
var Surface2 by mutableStateOf(Color(0xFF1B2652))
/**
 * Line becomes the Material outline color in IptvTheme.
 */
var Line by mutableStateOf(Color(0xFF2A3566))

// Accent color (primary)
var Accent by mutableStateOf(Color(0xFF22D3A6))

// Label color on the accent
var OnAccent by mutableStateOf(Color(0xFF04241B))

// Main text
var TextMain by mutableStateOf(Color(0xFFEEF1FF))

// Muted text
var Muted by mutableStateOf(Color(0xFF9AA3C7))

// Gold highlight (secondary)
var Gold by mutableStateOf(Color(0xFFFFC94D))

// Small tile color
var SmallTile by mutableStateOf(Color(0xFF4F8F73))

// Gradient brushes
var LiveBrush: Brush by mutableStateOf(
    Brush.linearGradient(colors = listOf(Color(0xFF0FD9A0), Color(0xFF1F8FD6), Color(0xFF4A2CFF)))
)
/**
 * MoviesBrush and SeriesBrush are not part of the Material scheme, so only composables that read
 * them directly see changes. They change only through applyTheme, which always replaces them from
 * the palette with no override.
 */
var MoviesBrush: Brush by mutableStateOf(
    Brush.linearGradient(colors = listOf(Color(0xFFE0245E), Color(0xFFF2854A), Color(0xFFF8B33C)))
)
var SeriesBrush: Brush by mutableStateOf(
    Brush.linearGradient(colors = listOf(Color(0xFFA83BB5), Color(0xFF7A6BD8), Color(0xFF4BA3E3)))
)

/**
 * Interprets v as a packed 0xAARRGGBB value, the form in which every palette entry is written.
 */
private fun argbColor(v: Long): Color = Color(v)

// Danger stays constant (error color)
val Danger: Color = Color(0xFFFF5C7A)

// ملاحظة: كل ألوان «النص/اللمسة» يجب أن تكون مقروءة على خلفيتها.
val Palettes = listOf(
    ThemePalette(
        name = "النابض",
        bg = 0xFFF6F5FC, surface1 = 0xFFFFFFFF, surface2 = 0xFFEFEDFB, line = 0xFFDFDAF2,
        accent = 0xFF7C3AED, onAccent = 0xFFFFFFFF, text = 0xFF140B2E, muted = 0xFF6B6392,
        gold = 0xFFF59E0B, smallTile = 0xFF8B5CF6,
        live = listOf(0xFF7C3AED, 0xFFEC4899, 0xFFFB923C),
        movies = listOf(0xFFEC4899, 0xFFF43F5E, 0xFFFB923C),
        series = listOf(0xFF7C3AED, 0xFF6366F1, 0xFF22D3EE),
        light = true,
    ),
    ThemePalette(
        name = "لؤلؤي",
        bg = 0xFFFAF6EF, surface1 = 0xFFFFFFFF, surface2 = 0xFFF1EADC, line = 0xFFE3D9C6,
        accent = 0xFFBE7B2A, onAccent = 0xFFFFFFFF, text = 0xFF2B2316, muted = 0xFF7C6F57,
        gold = 0xFFC8912F, smallTile = 0xFFA07C3A,
        live = listOf(0xFFCF9A3A, 0xFFD9792E, 0xFFB5641B),
        movies = listOf(0xFFE0245E, 0xFFF2854A, 0xFFF8B33C),
        series = listOf(0xFFB15BD0, 0xFF8A6BD8, 0xFF5B8FD6),
        light = true,
    ),
    ThemePalette(
        name = "سماوي",
        bg = 0xFFEFF5FC, surface1 = 0xFFFFFFFF, surface2 = 0xFFE0ECFA, line = 0xFFCDDFF2,
        accent = 0xFF1F7FD6, onAccent = 0xFFFFFFFF, text = 0xFF0C2038, muted = 0xFF577090,
        gold = 0xFFD99A00, smallTile = 0xFF3C84B0,
        live = listOf(0xFF2AA3F0, 0xFF2A8FD6, 0xFF2A5FD6),
        movies = listOf(0xFF17B89A, 0xFF1F9FD6, 0xFF3B6EE0),
        series = listOf(0xFF6A9BE8, 0xFF4B7FD8, 0xFF3B5FB5),
        light = true,
    ),
    // الماسي وما بعده قوالب داكنة.
    ThemePalette(
        "الماسي", 0xFF070B1A, 0xFF111A38, 0xFF1B2652, 0xFF2A3566,
        0xFF22D3A6, 0xFF04241B, 0xFFEEF1FF, 0xFF9AA3C7, 0xFFFFC94D, 0xFF4F8F73,
        listOf(0xFF0FD9A0, 0xFF1F8FD6, 0xFF4A2CFF),
        listOf(0xFFE0245E, 0xFFF2854A, 0xFFF8B33C),
        listOf(0xFFA83BB5, 0xFF7A6BD8, 0xFF4BA3E3),
    ),
    ThemePalette(
        "الذهبي الملكي", 0xFF0C0A06, 0xFF1A160D, 0xFF2A2314, 0xFF403318,
        0xFFF7C948, 0xFF2A1E00, 0xFFFBF3E0, 0xFFBCAE8A, 0xFFFFE08A, 0xFF8A6D2E,
        listOf(0xFFF7C948, 0xFFE09A3C, 0xFFB5641B),
        listOf(0xFFD4AF37, 0xFFA8842A, 0xFF6E5518),
        listOf(0xFFCDA349, 0xFF8A6D2E, 0xFF5A4518),
    ),
    ThemePalette(
        "الياقوت", 0xFF0F060B, 0xFF24101C, 0xFF3A1A2E, 0xFF52263F,
        0xFFFF3D68, 0xFF33000F, 0xFFFDEBF1, 0xFFC79AAD, 0xFFFFB84D, 0xFF9E3A5C,
        listOf(0xFFFF3D68, 0xFFD6246B, 0xFF8A1F6E),
        listOf(0xFFFF5C7A, 0xFFE0245E, 0xFFA8114A),
        listOf(0xFFC2419E, 0xFF8A2E7A, 0xFF5A1F55),
    ),
    ThemePalette(
        "الأميثيست", 0xFF0A0817, 0xFF17122E, 0xFF241C47, 0xFF352B63,
        0xFFA855F7, 0xFF1A0530, 0xFFF1ECFF, 0xFFA79EC7, 0xFFFFD166, 0xFF6D4C9E,
        listOf(0xFFA855F7, 0xFF6D4CF2, 0xFF3B4CE0),
        listOf(0xFFE056C4, 0xFFA83BB5, 0xFF6E2C9E),
        listOf(0xFF8B6CF2, 0xFF6246D8, 0xFF3B35B5),
    ),
    ThemePalette(
        "المحيط", 0xFF04101C, 0xFF0C2235, 0xFF143650, 0xFF1E4A6B,
        0xFF38BDF8, 0xFF011627, 0xFFE6F4FF, 0xFF8FB0C7, 0xFFFFD166, 0xFF2E6E8A,
        listOf(0xFF38BDF8, 0xFF2A8FD6, 0xFF1E5FB5),
        listOf(0xFF22D3A6, 0xFF1F9FD6, 0xFF3B6EE0),
        listOf(0xFF4BA3E3, 0xFF3B6ED8, 0xFF2A3CB5),
    ),
    ThemePalette(
        "الزمردي", 0xFF061210, 0xFF0D2420, 0xFF143A33, 0xFF1E524A,
        0xFF34D399, 0xFF022C22, 0xFFE6FFF6, 0xFF8FC7B5, 0xFFFFD166, 0xFF2E8A6D,
        listOf(0xFF34D399, 0xFF10B981, 0xFF0F766E),
        listOf(0xFFF59E0B, 0xFFD97706, 0xFF92600A),
        listOf(0xFF2DD4BF, 0xFF14A89A, 0xFF0E7468),
    ),
)

// اختيار الثيم الحالي (فهرس في [Palettes]) — خاصية ملاحظة لإعادة بناء
// الشجرة عند تغييره.
var themeIndex by mutableIntStateOf(0)

// هل الثيم الحالي فاتح؟ عندها يُبنى مخطط ألوان Material فاتح.
var themeIsLight by mutableStateOf(false)

// لون اللمسة وتدرّج البث المفروضان فوق الثيم (0 / قائمة فارغة = بلا فرض).
var brandAccentOverride by mutableStateOf(0L)
/**
 * Replaces the whole live gradient, not single stops. An empty list keeps the palette's own live
 * colors.
 */
var brandLiveOverride: List<Long> by mutableStateOf(emptyList())

/** يطبّق القالب ذا الفهرس [index]؛ الفهرس خارج المدى يرجع إلى القالب الأول ويُحفظ 0. */
fun applyTheme(index: Int) {
    // An index outside Palettes.indices, such as -1, reads the first palette instead of throwing.
    val p = Palettes.getOrElse(index) { Palettes[0] }
    // Stored to match that palette, so -1 or a stale index past the end is saved as 0 and the
    // observed index always stays inside Palettes.indices.
    themeIndex = if (index in Palettes.indices) index else 0
    // Only the first three palettes pass light = true. This flag selects lightColorScheme in
    // IptvTheme.
    themeIsLight = p.light
    // Every token is rewritten from the palette on each call, so nothing from the previous palette
    // survives except the stored brand overrides applied below.
    Bg = argbColor(p.bg); Surface1 = argbColor(p.surface1); Surface2 = argbColor(p.surface2)
    Line = argbColor(p.line)
    Accent = argbColor(p.accent); OnAccent = argbColor(p.onAccent)
    TextMain = argbColor(p.text); Muted = argbColor(p.muted)
    Gold = argbColor(p.gold); SmallTile = argbColor(p.smallTile)
    // Each gradient uses linearGradient's default start and end, which span the drawn area
    // diagonally, with the palette's stops evenly spaced.
    LiveBrush = Brush.linearGradient(p.live.map { argbColor(it) })
    MoviesBrush = Brush.linearGradient(p.movies.map { argbColor(it) })
    SeriesBrush = Brush.linearGradient(p.series.map { argbColor(it) })
    // إعادة تطبيق لون اللمسة وتدرّج البث المحفوظين فوق الحِزمة الجديدة.
    if (brandAccentOverride != 0L) Accent = argbColor(brandAccentOverride)
    // This line and the accent line above run after the palette copy, so stored brand values win.
    // For example, switching from index 0 to 5 keeps a saved accent instead of the palette's
    // accent.
    if (brandLiveOverride.isNotEmpty()) LiveBrush = Brush.linearGradient(brandLiveOverride.map { argbColor(it) })
}

/** يحفظ لون اللمسة وتدرّج البث ويطبّقهما فوق القالب الحالي. */
fun applyBrandColors(accent: Long, live: List<Long>) {
    // The overrides are stored before being applied, so later applyTheme calls reapply them on top
    // of any palette.
    brandAccentOverride = accent
    brandLiveOverride = live
    // Passing 0 or an empty list clears the stored override for future theme switches. It leaves
    // the currently shown Accent or LiveBrush unchanged until applyTheme runs again.
    if (accent != 0L) Accent = argbColor(accent)
    if (live.isNotEmpty()) LiveBrush = Brush.linearGradient(live.map { argbColor(it) })
}

/**
 * Wrap app content in this so that Material components take their colors from the current tokens.
 * Reading the tokens here during composition subscribes this scope to their changes, including
 * themeIsLight.
 */
@Composable
fun IptvTheme(content: @Composable () -> Unit) {
    // اعتماد على [themeIndex] ليتم إعادة تركيب الشجرة عند تغيير الثيم.
    @Suppress("UNUSED_VARIABLE") val t = themeIndex
    // الثيم الفاتح يبني مخطط ألوان فاتحًا، وإلا مخططًا داكنًا، من الألوان الحالية.
    val colors = if (themeIsLight) {
        // Both branches pass the same roles. The choice only changes the defaults Material
        // supplies for roles not listed here, such as tertiary.
        lightColorScheme(
            primary = Accent,
            onPrimary = OnAccent,
            secondary = Gold,
            secondaryContainer = Surface2,
            onSecondaryContainer = TextMain,
            background = Bg,
            onBackground = TextMain,
            surface = Surface1,
            onSurface = TextMain,
            surfaceVariant = Surface2,
            onSurfaceVariant = Muted,
            error = Danger,
            outline = Line,
        )
    } else {
        // Used for every palette that does not set light, starting with index 3. The listed roles
        // come from the same tokens as the light branch.
        darkColorScheme(
            primary = Accent,
            onPrimary = OnAccent,
            secondary = Gold,
            secondaryContainer = Surface2,
            onSecondaryContainer = TextMain,
            background = Bg,
            onBackground = TextMain,
            surface = Surface1,
            onSurface = TextMain,
            surfaceVariant = Surface2,
            onSurfaceVariant = Muted,
            error = Danger,
            outline = Line,
        )
    }
    // MaterialTheme exposes the scheme to content through MaterialTheme.colorScheme, so components
    // that read it pick up the rebuilt scheme on each recomposition.
    MaterialTheme(colorScheme = colors, content = content)
}
