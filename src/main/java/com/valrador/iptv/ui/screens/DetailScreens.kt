/*
 * Builds the movie and series detail screens, along with a few small composables they share. Both
 * screens read the selected media, API and account from `Session`, and show only a message if any
 * of them is missing. They fetch the full info once per media key and fall back to the basic media
 * fields while it loads. Both re-read playback progress from `Session.store` on every lifecycle
 * resume, so values written while `PlayerActivity` was open show up on return. Play actions hand
 * `PlayerActivity.start` a list of playable media and a start index.
 */
package com.valrador.iptv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.valrador.iptv.data.Account
import com.valrador.iptv.data.Episode
import com.valrador.iptv.data.Media
import com.valrador.iptv.data.MovieInfo
import com.valrador.iptv.data.SeriesInfo
import com.valrador.iptv.data.Session
import com.valrador.iptv.data.attempt
import com.valrador.iptv.data.friendly
import com.valrador.iptv.player.PlayerActivity
import com.valrador.iptv.ui.AppTopBar
import com.valrador.iptv.ui.Loading
import com.valrador.iptv.ui.Message
import com.valrador.iptv.ui.toast
import com.valrador.iptv.ui.tvFocus
import com.valrador.iptv.ui.theme.Accent
import com.valrador.iptv.ui.theme.Bg
import com.valrador.iptv.ui.theme.Danger
import com.valrador.iptv.ui.theme.Gold
import com.valrador.iptv.ui.theme.Muted
import com.valrador.iptv.ui.theme.Surface1
import com.valrador.iptv.ui.theme.Surface2
import com.valrador.iptv.ui.theme.TextMain
import androidx.compose.runtime.LaunchedEffect

/**
 * Splits milliseconds into hours, minutes and seconds, and drops the hour field when it is zero.
 * For example, 3,725,000 ms gives s=3725, h=1, m=125/60=2 and sec=5, so the result is "1:02:05".
 * 65,000 ms gives "1:05". Integer division discards any leftover milliseconds.
 */
private fun fmtTime(ms: Long): String {
    val s = ms / 1000
    val h = s / 3600
    val m = (s % 3600) / 60
    val sec = s % 60
    return if (h > 0) String.format("%d:%02d:%02d", h, m, sec) else String.format("%d:%02d", m, sec)
}

/** خلفية سينمائية للشاشة — مكوّن مشترك. */
@Composable
private fun Backdrop(url: String) {
    // The image is drawn first at 35% opacity. A gradient from transparent to `Bg` is laid over
    // it, so the picture fades into the screen background at the bottom edge.
    Box(Modifier.fillMaxWidth().height(340.dp)) {
        // A blank URL becomes a null model, so Coil loads nothing and only the gradient shows.
        AsyncImage(
            model = url.ifBlank { null }, contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize().alpha(0.35f),
        )
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(listOf(Color.Transparent, Bg)),
            ),
        )
    }
}

/** زر مفضلة مشترك (الشريط العلوي). */
@Composable
private fun FavButton(account: Account, media: Media) {
    // Favourite state lives in `Session.store`. This button keeps only a local copy of it.
    val store = Session.store
    val ctx = LocalContext.current
    // Keyed on `media.key`, so the remembered flag is re-read from the store whenever a different
    // media item is shown in the same slot.
    var fav by remember(media.key) { mutableStateOf(store.isFav(account, media)) }
    // The new state is whatever `toggleFav` returns, so the icon and toast follow the store's
    // answer rather than a local flip.
    IconButton(
        onClick = {
            fav = store.toggleFav(account, media)
            toast(ctx, if (fav) "أُضيف إلى المفضلة" else "أُزيل من المفضلة")
        },
        modifier = Modifier.tvFocus(CircleShape),
    ) {
        Icon(
            if (fav) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
            "مفضلة", tint = if (fav) Gold else TextMain,
        )
    }
}

/** سطر معلومات مختصر؛ تُهمل العناصر الفارغة. */
@Composable
internal fun MetaLine(parts: List<String>) {
    // Blank parts are dropped before joining, so no separators are left dangling. For example,
    // ["2021", "", "Drama"] becomes "2021  ·  Drama".
    val line = parts.filter { it.isNotBlank() }.joinToString("  ·  ")
    // If every part is blank, nothing is composed at all, so no empty line takes up space in the
    // column.
    if (line.isNotEmpty()) {
        Text(line, color = Muted, style = MaterialTheme.typography.bodyMedium)
    }
}

// ── شاشة الفيلم ──
@Composable
fun MovieScreen(nav: NavController) {
    val media = Session.selected
    val api = Session.api
    val account = Session.account
    // All three session values are needed below. Returning early keeps the rest of the body free
    // of null checks.
    if (media == null || api == null || account == null) {
        Message("انتهت الجلسة، ارجع للرئيسية")
        return
    }
    val ctx = LocalContext.current
    val store = Session.store

    var info by remember { mutableStateOf<MovieInfo?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    // Saved resume position in milliseconds. A value of 0 means the screen offers a plain play
    // button.
    var pos by remember { mutableLongStateOf(0L) }

    // يُعاد حساب موضع الاستئناف عند كل عودة إلى الشاشة (بعد إغلاق المشغّل).
    LifecycleResumeEffect(media.key) {
        // Runs on the first resume and again after the player closes, picking up any position
        // saved in the meantime. `onPauseOrDispose` has to be the last statement, so an empty one
        // is supplied.
        pos = store.position(media)
        onPauseOrDispose { }
    }
    // Fetches the info once per media key. `friendly()` turns a failure into a display message in
    // `err`, and `info` stays null in that case.
    LaunchedEffect(media.key) {
        attempt { loadMovieInfo(api, media) }
            .onSuccess { info = it }.onFailure { err = it.friendly() }
    }

    // A non-blank extension from the info response takes precedence. A null info or a blank
    // extension falls back to `media.ext`. `playable` carries that choice into the player.
    val ext = info?.ext?.ifBlank { null } ?: media.ext
    val playable = media.copy(ext = ext)
    // The backdrop is chosen in order: the info backdrop if non-blank, then the info poster, then
    // the list image. If the backdrop is blank and the poster is null, the empty string makes
    // `Backdrop` show only the gradient.
    val backdrop = info?.backdrop?.ifBlank { info?.poster ?: "" } ?: media.image
    // While info is loading, or after it fails, the title falls back to the name from the list.
    val title = info?.name ?: media.name

    Box(Modifier.fillMaxSize()) {
        Backdrop(backdrop)
        Column(Modifier.fillMaxSize()) {
            // The top bar uses the list name, while the body heading uses `title`, which can
            // change once info arrives.
            AppTopBar(media.name, { nav.popBackStack() }) { FavButton(account, media) }

            Row(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Fixed width with a 2:3 ratio gives a portrait poster. The `Surface2` background
                // stays visible when the image is missing or still loading.
                AsyncImage(
                    model = (info?.poster ?: media.image).ifBlank { null },
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .width(170.dp)
                        .aspectRatio(2f / 3f)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Surface2),
                )
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                    // The spinner shows only while the request is pending. Success or failure each
                    // set one of the two values and hide it.
                    if (info == null && err == null) {
                        LinearProgressIndicator(Modifier.width(120.dp), color = Accent)
                    }
                    err?.let { Text(it, color = Danger) }
                    info?.let {
                        // `take(4)` keeps the year from a release string such as "2021-05-03". The
                        // rating gets a star only when present, and otherwise becomes a blank part
                        // that `MetaLine` drops.
                        MetaLine(listOf(it.release.take(4), it.duration, it.genre, if (it.rating.isNotBlank()) "★ ${it.rating}" else ""))
                    }

                    // أزرار التشغيل مع دعم الاستئناف
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // `pos` is re-read on each resume, so these buttons switch between resume
                        // and plain play after the player closes.
                        if (pos > 0) {
                            Button(
                                onClick = { PlayerActivity.start(ctx, listOf(playable), 0) },
                                modifier = Modifier.tvFocus(),
                            ) {
                                Icon(Icons.Filled.PlayArrow, null)
                                Spacer(Modifier.width(6.dp))
                                Text("استئناف من ${fmtTime(pos)}")
                            }
                            // Clears the stored position before launching, so the store holds no
                            // position for this title when the player starts.
                            OutlinedButton(
                                onClick = {
                                    store.clearPosition(media)
                                    PlayerActivity.start(ctx, listOf(playable), 0)
                                },
                                modifier = Modifier.tvFocus(),
                            ) { Text("تشغيل من البداية") }
                        } else {
                            Button(
                                onClick = { PlayerActivity.start(ctx, listOf(playable), 0) },
                                modifier = Modifier.tvFocus(),
                            ) {
                                Icon(Icons.Filled.PlayArrow, null)
                                Spacer(Modifier.width(6.dp))
                                Text("تشغيل")
                            }
                        }
                    }

                    // Each of these fields is shown only when non-blank. Cast is capped at three
                    // lines.
                    info?.let { inf ->
                        if (inf.plot.isNotBlank()) Text(inf.plot, lineHeight = MaterialTheme.typography.bodyLarge.lineHeight, style = MaterialTheme.typography.bodyLarge)
                        if (inf.director.isNotBlank()) Text("الإخراج: ${inf.director}", color = Muted)
                        if (inf.cast.isNotBlank()) Text("البطولة: ${inf.cast}", color = Muted, maxLines = 3, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}

// ── شاشة المسلسل ──
@Composable
fun SeriesScreen(nav: NavController) {
    val media = Session.selected
    val api = Session.api
    val account = Session.account
    if (media == null || api == null || account == null) {
        Message("انتهت الجلسة، ارجع للرئيسية")
        return
    }
    val ctx = LocalContext.current
    val store = Session.store

    var info by remember { mutableStateOf<SeriesInfo?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    // `rememberSaveable` keeps the chosen season across configuration changes. It is still clamped
    // below because the season list may have changed.
    var seasonIdx by rememberSaveable { mutableIntStateOf(0) }
    // يزداد عند كل عودة إلى الشاشة (بعد إغلاق المشغّل) ليُعاد رسم الحلقات.
    var refresh by remember { mutableIntStateOf(0) }

    LifecycleResumeEffect(Unit) {
        // Also runs on the first resume. This is harmless, because the counter only serves as a
        // `remember` key.
        refresh++
        onPauseOrDispose { }
    }
    LaunchedEffect(media.key) {
        attempt { api.seriesInfo(media) }
            .onSuccess { info = it }.onFailure { err = it.friendly() }
    }

    val backdrop = info?.backdrop?.ifBlank { info?.cover ?: "" } ?: media.image

    Box(Modifier.fillMaxSize()) {
        Backdrop(backdrop)
        Column(Modifier.fillMaxSize()) {
            AppTopBar(media.name, { nav.popBackStack() }) { FavButton(account, media) }

            when {
                // Loading while both are null. An error message when only `err` is set. Otherwise
                // the info is guaranteed non-null, which makes the `!!` below hold.
                info == null && err == null -> Loading()
                info == null -> Message(err ?: "")
                else -> {
                    val series = info!!
                    // Clamps the saved index into range. With 3 seasons and a saved index of 5, it
                    // becomes 2. With no seasons, the upper bound is raised to 0, `getOrNull(0)`
                    // returns null, and the episode list is empty.
                    val safeIdx = seasonIdx.coerceIn(0, (series.seasons.size - 1).coerceAtLeast(0))
                    // Each season is a pair: `first` is the label shown on its button, and
                    // `second` is its episode list.
                    val episodes = series.seasons.getOrNull(safeIdx)?.second ?: emptyList()
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        item { SeriesInfoItem(series) }

                        // استكمال من آخر حلقة
                        // Reading `refresh` re-runs this list content on each return from the
                        // player, so the episode saved before it opened shows here.
                        val last = refresh.let { store.lastEp(media.key) }
                        // The stored pair holds a season position and an episode position in the
                        // list, not the season label. Both are checked against the freshly loaded
                        // data, so stale indices simply hide the button.
                        if (last != null) {
                            val (si, ei) = last
                            val lastEpisodes = series.seasons.getOrNull(si)?.second
                            if (lastEpisodes != null && ei >= 0 && ei < lastEpisodes.size) {
                                item {
                                    Button(
                                        onClick = { PlayerActivity.start(ctx, lastEpisodes.map { it.media }, ei) },
                                        modifier = Modifier.tvFocus(),
                                    ) { SeriesEpisodeLabel(series, si, lastEpisodes, ei) }
                                }
                            }
                        }

                        if (series.seasons.isEmpty()) {
                            item { Text("لا توجد مواسم", color = Muted) }
                        } else {
                            // قائمة المواسم
                            item {
                                Row(
                                    Modifier.horizontalScroll(rememberScrollState()),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    // The selected season is drawn as a filled button and the rest
                                    // as outlined ones. Tapping one stores its position, and
                                    // `safeIdx` then reselects the episodes.
                                    series.seasons.forEachIndexed { idx, season ->
                                        if (idx == safeIdx) {
                                            Button(onClick = { seasonIdx = idx }, modifier = Modifier.tvFocus()) {
                                                Text("الموسم ${season.first}")
                                            }
                                        } else {
                                            OutlinedButton(onClick = { seasonIdx = idx }, modifier = Modifier.tvFocus()) {
                                                Text("الموسم ${season.first}")
                                            }
                                        }
                                    }
                                }
                            }
                            items(episodes.size) { i ->
                                val ep = episodes[i]
                                // قراءة refresh تعيد حساب التقدّم بعد العودة من المشغّل
                                val progress = remember(refresh, ep.media.key) { store.progress(ep.media) }
                                EpisodeRow(ep, progress) {
                                    // Saves the position before launching, so the continue button
                                    // points at this episode on the next visit. `safeIdx` is used
                                    // so the stored index matches the season whose list is played.
                                    store.saveLastEp(media.key, safeIdx, i)
                                    // Passes the whole season so the player starts at index i
                                    // within it.
                                    PlayerActivity.start(ctx, episodes.map { it.media }, i)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** صف حلقة: صورة مصغّرة مع شريط التقدّم، ثم الرقم والعنوان والوصف والمدة. */
@Composable
private fun EpisodeRow(episode: Episode, progress: Float?, onClick: () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    // Modifier order matters here. `clip` comes before `background` and `clickable`, so the fill
    // and ripple follow the rounded shape. `padding` comes last, so the spacing sits inside the
    // clickable area.
    Row(
        Modifier
            .fillMaxWidth()
            .tvFocus(shape)
            .clip(shape)
            .background(Surface1)
            .clickable(onClick = onClick)
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed-width 16:9 thumbnail. The `Surface2` fill shows behind a missing or loading
        // image.
        Box(
            Modifier
                .width(150.dp)
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(8.dp))
                .background(Surface2),
        ) {
            AsyncImage(
                model = episode.media.image.ifBlank { null },
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // A play icon centred over the thumbnail, drawn on a semi-transparent circular
            // background so it stands out against any image.
            Icon(
                Icons.Filled.PlayArrow, null,
                Modifier
                    .align(Alignment.Center)
                    .size(36.dp)
                    .background(Color(0x88000000), CircleShape)
                    .padding(4.dp),
                tint = Color.White,
            )
            // The bar is drawn only when a fraction exists, and sits along the bottom edge of the
            // thumbnail. `progress` is passed as a lambda, as this indicator overload expects.
            if (progress != null) {
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(4.dp),
                    color = Accent,
                    trackColor = Color(0x66000000),
                )
            }
        }
        // `weight(1f)` gives the text column all the width left after the thumbnail. The title is
        // one line, and the plot and duration appear only when non-blank.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                "الحلقة ${episode.num}", color = Accent, fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelLarge,
            )
            Text(episode.title, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (episode.plot.isNotBlank()) {
                Text(
                    episode.plot, color = Muted, maxLines = 2, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (episode.duration.isNotBlank()) {
                Text(episode.duration, color = Muted, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
