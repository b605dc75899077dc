/*
 * Builds the home screen: it first checks the shared Session for user info and an account, then
 * lays out a header, a centered logo block, a set of navigation tiles and an expiry status bar.
 * The tile area measures its own space with BoxWithConstraints. It then picks either a weighted
 * side-by-side layout or a scrolling column of fixed-height tiles, and both send every tap through
 * the same navigate lambda. One FocusRequester is shared by both layouts and attached to the live
 * tile, so initial focus lands there. The three private tile composables share one chain of focus,
 * clip, background and click modifiers.
 */
package com.valrador.iptv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FilterVintage
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.valrador.iptv.data.Session
import com.valrador.iptv.ui.Brand
import com.valrador.iptv.ui.Clock
import com.valrador.iptv.ui.DevCreditLine
import com.valrador.iptv.ui.SakrOmarLogo
import com.valrador.iptv.ui.TvIcon
import com.valrador.iptv.ui.tvFocus
import com.valrador.iptv.ui.theme.Danger
import com.valrador.iptv.ui.theme.Line
import com.valrador.iptv.ui.theme.LiveBrush
import com.valrador.iptv.ui.theme.MoviesBrush
import com.valrador.iptv.ui.theme.Muted
import com.valrador.iptv.ui.theme.SeriesBrush
import com.valrador.iptv.ui.theme.SmallTile
import com.valrador.iptv.ui.theme.TextMain
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * شاشة الرئيسية:
 *  - عرض واسع: البث المباشر يسارًا بكل الارتفاع، وبجانبه الأفلام والمسلسلات فوق ٣ أزرار صغيرة.
 *  - عرض ضيق: عمود قابل للتمرير بنفس الأزرار.
 *  - بلا جلسة صالحة: يُستدعى onSwitchAccount.
 */
@Composable
fun HomeScreen(nav: NavController, onSwitchAccount: () -> Unit) {
    // Both values are read from the shared Session on each composition, and the screen needs both:
    // info feeds the status bar and account feeds the subtitle.
    val info = Session.userInfo
    val account = Session.account
    if (info == null || account == null) {
        // Keyed on Unit, the effect calls onSwitchAccount once when this branch enters
        // composition, not on every recomposition. The return keeps the rest of the body from
        // reading the null values.
        LaunchedEffect(Unit) { onSwitchAccount() }
        return
    }

    // التركيز الابتدائي على أول زر (البث المباشر) لدعم التنقّل بالريموت TV.
    val firstFocus = remember { FocusRequester() }
    // requestFocus throws if the requester is not attached to a composed node when the effect
    // runs. runCatching swallows that, so the screen ends up with no initial focus instead of
    // crashing. Only the LiveTile of whichever layout is chosen carries firstFocus.
    LaunchedEffect(Unit) { runCatching { firstFocus.requestFocus() } }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // ─── الرأس ───
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            TvIcon(Modifier.size(44.dp))
            // weight(1f) gives the title column whatever width the icon, clock and buttons leave,
            // and the ellipsis keeps long names on one line.
            Column(Modifier.weight(1f)) {
                Text(
                    text = Brand.name,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Code users see a fixed subscriber label instead of the account label. The same
                // check further down also hides the switch-account button and the username for
                // them.
                Text(
                    text = if (Session.isCodeUser()) "مشترك مفعّل" else account.label,
                    color = Muted,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Clock()
            // navigate takes a route string, so "search" and every route passed to go below must
            // match a destination registered in the navigation graph.
            IconButton(
                onClick = { nav.navigate("search") },
                modifier = Modifier.tvFocus(CircleShape),
            ) { Icon(Icons.Filled.Search, null, tint = Color.White) }
            if (!Session.isCodeUser()) {
                IconButton(onClick = onSwitchAccount, modifier = Modifier.tvFocus(CircleShape)) {
                    Icon(Icons.Filled.SwapHoriz, null, tint = Color.White)
                }
            }
        }

        HorizontalDivider(color = Line)

        // ─── الشعار وسطر الحقوق في المنتصف ───
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            SakrOmarLogo(height = 28.dp)
            DevCreditLine()
        }

        // weight(1f) gives the box only the height left after the header, divider, logo block and
        // status bar. So maxHeight below is that leftover space, not the whole screen.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            // التخطيط الأفقي حين يكون العرض أكبر بوضوح من الارتفاع
            val wide = maxWidth > maxHeight * 1.15f
            val go: (String) -> Unit = { nav.navigate(it) }

            if (wide) {
                // Weights 1f and 2f give the live tile about one third of the row width after the
                // 18 dp gap, and the right column the other two thirds.
                Row(
                    modifier = Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.spacedBy(18.dp),
                ) {
                    // يسار: زر مستقل عريض كل الارتفاع
                    LiveTile(
                        modifier = Modifier.weight(1f).fillMaxHeight().focusRequester(firstFocus),
                        onClick = { go("browse/LIVE") },
                    )

                    // يمين: الأفلام والمسلسلات فوق، والأزرار الصغيرة تحت
                    Column(
                        modifier = Modifier.weight(2f).fillMaxHeight(),
                        verticalArrangement = Arrangement.spacedBy(18.dp),
                    ) {
                        // With weights 1.45f and 1f, this row takes 1.45/2.45, about 59%, of the
                        // column height left after the 18 dp gap. The small-button row gets the
                        // rest.
                        Row(
                            modifier = Modifier.fillMaxWidth().weight(1.45f),
                            horizontalArrangement = Arrangement.spacedBy(18.dp),
                        ) {
                            BigTile(
                                title = "الأفلام", brush = MoviesBrush,
                                modifier = Modifier.weight(1f).fillMaxHeight(),
                                icon = { Icon(Icons.Filled.Movie, null, tint = Color.White, modifier = it) },
                                onClick = { go("browse/VOD") },
                            )
                            BigTile(
                                title = "المسلسلات", brush = SeriesBrush,
                                modifier = Modifier.weight(1f).fillMaxHeight(),
                                icon = { Icon(Icons.Filled.FilterVintage, null, tint = Color.White, modifier = it) },
                                onClick = { go("browse/SERIES") },
                            )
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth().weight(1f),
                            horizontalArrangement = Arrangement.spacedBy(18.dp),
                        ) {
                            SmallTileBtn(
                                label = "المفضلة", icon = Icons.Filled.Favorite,
                                modifier = Modifier.weight(1f).fillMaxHeight(),
                                onClick = { go("saved/fav") },
                            )
                            SmallTileBtn(
                                label = "شوهد مؤخرًا", icon = Icons.Filled.DateRange,
                                modifier = Modifier.weight(1f).fillMaxHeight(),
                                onClick = { go("saved/recent") },
                            )
                            SmallTileBtn(
                                label = "الإعدادات", icon = Icons.Filled.Settings,
                                modifier = Modifier.weight(1f).fillMaxHeight(),
                                onClick = { go("settings") },
                            )
                        }
                    }
                }
            } else {
                // A vertically scrolling column gives its children unbounded height, so weights
                // cannot share out space here and each tile gets a fixed height instead. The total
                // is 200 + 150 + 3 × 64 plus four 14 dp gaps = 598 dp, and it scrolls when the box
                // is shorter than that.
                Column(
                    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    LiveTile(
                        modifier = Modifier.fillMaxWidth().height(200.dp).focusRequester(firstFocus),
                        onClick = { go("browse/LIVE") },
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth().height(150.dp),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        BigTile(
                            title = "الأفلام", brush = MoviesBrush,
                            modifier = Modifier.weight(1f).fillMaxHeight(),
                            icon = { Icon(Icons.Filled.Movie, null, tint = Color.White, modifier = it) },
                            onClick = { go("browse/VOD") },
                        )
                        BigTile(
                            title = "المسلسلات", brush = SeriesBrush,
                            modifier = Modifier.weight(1f).fillMaxHeight(),
                            icon = { Icon(Icons.Filled.FilterVintage, null, tint = Color.White, modifier = it) },
                            onClick = { go("browse/SERIES") },
                        )
                    }
                    SmallTileBtn(
                        label = "المفضلة", icon = Icons.Filled.Favorite,
                        modifier = Modifier.fillMaxWidth().height(64.dp),
                        onClick = { go("saved/fav") },
                    )
                    SmallTileBtn(
                        label = "شوهد مؤخرًا", icon = Icons.Filled.DateRange,
                        modifier = Modifier.fillMaxWidth().height(64.dp),
                        onClick = { go("saved/recent") },
                    )
                    SmallTileBtn(
                        label = "الإعدادات", icon = Icons.Filled.Settings,
                        modifier = Modifier.fillMaxWidth().height(64.dp),
                        onClick = { go("settings") },
                    )
                }
            }
        }

        // ─── شريط الحالة ───
        val now = System.currentTimeMillis()
        // expDate is treated as seconds: times 1000 gives milliseconds, and dividing the gap to
        // now by 86,400,000 gives whole days, truncated toward zero. Example: 2.9 days ahead gives
        // 2, and 1.5 days past gives -1. A null expDate leaves daysLeft null. now is read at
        // composition, so the count changes only when the screen recomposes.
        val daysLeft = info.expDate?.let { ((it * 1000 - now) / 86_400_000L).toInt() }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Locale.ENGLISH fixes the month names whatever the device language is, and the date
            // is formatted in the device's default time zone. A null expDate shows the unlimited
            // label instead.
            val expiry = info.expDate?.let {
                SimpleDateFormat("d MMM yyyy", Locale.ENGLISH).format(Date(it * 1000))
            } ?: "غير محدود"
            // The day-count suffix is added only when daysLeft is non-null. Any value below 7,
            // including zero and the negative values after expiry, switches the text to the danger
            // color.
            Text(
                "تاريخ الانتهاء: $expiry" + (daysLeft?.let { "  (${it} يوم)" } ?: ""),
                color = if (daysLeft != null && daysLeft < 7) Danger else TextMain,
                style = MaterialTheme.typography.titleMedium,
            )
            if (!Session.isCodeUser()) {
                Text("المستخدم: ${info.username}", style = MaterialTheme.typography.titleMedium)
            }
        }
    }
}

/** زر البث المباشر (clip مضبوط على الزاوية لضمان الاستدارة). */
@Composable
private fun LiveTile(modifier: Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(10.dp)
    // The caller's modifier comes first, so its size, weight and focusRequester apply to the whole
    // tile. tvFocus sits outside the clip and receives the same shape. Background and clickable
    // come after the clip, so both the fill and the press ripple stay inside the 10 dp rounded
    // corners.
    Column(
        modifier = modifier
            .tvFocus(shape)
            .clip(shape)
            .background(LiveBrush)
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        TvIcon(Modifier.size(110.dp))
        Text(
            "البث المباشر", color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.ExtraBold,
        )
    }
}

/** زر ملوّن كبير (أفلام/مسلسلات) — مع clip مضبوط على الزاوية لاستدارة النص. */
@Composable
private fun BigTile(
    title: String,
    brush: Brush,
    modifier: Modifier,
    icon: @Composable (Modifier) -> Unit,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(10.dp)
    // This is the same modifier chain as LiveTile, but the fill comes from the caller's brush, so
    // the movie and series tiles differ only in brush, icon, title and route.
    Column(
        modifier = modifier
            .tvFocus(shape)
            .clip(shape)
            .background(brush)
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon slot receives the sizing modifier. Callers must apply the given modifier to
        // their own Icon, as both call sites do, or it loses the 72 dp size.
        icon(Modifier.size(72.dp))
        Text(title, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
    }
}

/** زر صغير (مفضلة / مؤخرًا / إعدادات) — مع clip مضبوط على الزاوية لاستدارة النص. */
@Composable
private fun SmallTileBtn(label: String, icon: ImageVector, modifier: Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(10.dp)
    // This tile is a Row, so the icon sits beside the label. The theme color is wrapped in
    // SolidColor so the same Brush-based background call works here.
    Row(
        modifier = modifier
            .tvFocus(shape)
            .clip(shape)
            .background(SolidColor(SmallTile))
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = Color.White, modifier = Modifier.size(30.dp))
        Text(label, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Medium)
    }
}
