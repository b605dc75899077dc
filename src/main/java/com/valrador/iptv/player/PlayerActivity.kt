/*
 * The full-screen player. start() hands it a list and an index; it plays list[index] on one
 * ExoPlayer whose HTTP requests carry the stored user agent. Live channels zap through the list,
 * show now/next from the short guide, and open the full guide, whose past programmes play as
 * archive (timeshift) until "back to live". Films and episodes resume from and save their
 * position; episodes offer the next one and skip the series' marked intro. The overlay, sheets,
 * gestures and HUD are drawn by PlayerContent on top of the PlayerView, from Compose state here.
 */
package com.valrador.iptv.player

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.valrador.iptv.data.ArchiveReq
import com.valrador.iptv.data.EpgEntry
import com.valrador.iptv.data.Kind
import com.valrador.iptv.data.Media
import com.valrador.iptv.data.Session
import com.valrador.iptv.data.attempt
import com.valrador.iptv.data.friendly
import com.valrador.iptv.ui.theme.Gold
import com.valrador.iptv.ui.theme.Muted
import com.valrador.iptv.ui.theme.Surface1
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PlayerActivity : ComponentActivity() {
    companion object {
        private const val EXTRA_INDEX = "index"
        private val SPEEDS = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)

        /** أوضاع عرض الصورة بالترتيب الذي يدور به زر الإعدادات. */
        val RESIZE_MODES: List<Pair<Int, String>> = listOf(
            AspectRatioFrameLayout.RESIZE_MODE_FIT to "ملاءمة",
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM to "تكبير",
            AspectRatioFrameLayout.RESIZE_MODE_FILL to "تمديد",
        )

        /** The list goes through Session (it may be long); only the index rides in the intent. */
        fun start(context: Context, list: List<Media>, index: Int) {
            Session.queue = list
            context.startActivity(Intent(context, PlayerActivity::class.java).putExtra(EXTRA_INDEX, index))
        }
    }

    private val store get() = Session.store
    private lateinit var player: ExoPlayer
    private var queue: List<Media> = emptyList()
    private var index by mutableIntStateOf(0)

    var current by mutableStateOf<Media?>(null)
        private set
    var archiveReq by mutableStateOf<ArchiveReq?>(null)
        private set
    var playerView: PlayerView? = null
    var resizeIdx by mutableIntStateOf(0)
        private set
    var subScale by mutableFloatStateOf(1f)
        private set
    var playbackSpeed by mutableFloatStateOf(1f)
        private set
    val seekStep = 10
    var volAcc = 0f

    private var controlsShown by mutableStateOf(false)
    private var fav by mutableStateOf(false)
    private var epgNow by mutableStateOf<List<EpgEntry>>(emptyList())
    private var introEnd by mutableStateOf<Long?>(null)
    private var tracks by mutableStateOf(Tracks.EMPTY)
    private var hud by mutableStateOf<String?>(null)
    private var hudJob: Job? = null
    private var showGuide by mutableStateOf(false)
    private var showTracks by mutableStateOf(false)
    private var showSettings by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Session.init(this)
        queue = Session.queue
        index = intent.getIntExtra(EXTRA_INDEX, 0)
        // Intro marks are kept per series, so an episode needs the series it was opened from.
        Session.seriesKey = if (queue.getOrNull(index)?.kind == Kind.EPISODE)
            Session.selected?.takeIf { it.kind == Kind.SERIES }?.key else null
        val http = DefaultHttpDataSource.Factory().setUserAgent(store.userAgent)
        // Each URL plays through the module its type needs: .m3u8 HLS, .mpd DASH, the rest progressive.
        player = ExoPlayer.Builder(this).setMediaSourceFactory(DefaultMediaSourceFactory(http)).build()
        player.addListener(object : Player.Listener {
            override fun onTracksChanged(t: Tracks) { tracks = t }

            override fun onPlayerError(error: PlaybackException) {
                if (current?.kind == Kind.LIVE && archiveReq == null) {
                    // قناة مباشرة فشلت: نبدّل الصيغة ts <-> m3u8 ونعيد التحميل
                    store.liveFormat = if (store.liveFormat == "ts") "m3u8" else "ts"
                    showHud("الصيغة: ${store.liveFormat}")
                    lifecycleScope.launch { onPlayerErrorReload(this@PlayerActivity) }
                } else {
                    lifecycleScope.launch { onPlayerErrorRestart(player) }
                }
            }
        })
        setContent { PlayerContent(player, this).Content() }
        loadCurrentStream()
    }

    /** Plays queue[index]: archive URL, the item's own URL (M3U) or the Xtream stream URL. */
    fun loadCurrentStream() {
        val m = queue.getOrNull(index) ?: return
        current = m
        val api = Session.api
        val a = archiveReq
        val url = when {
            a != null && api != null -> api.archiveUrl(a.streamId, a.startSec, a.durationMin)
            m.url.isNotBlank() -> m.url
            api != null -> api.streamUrl(m, store.liveFormat)
            else -> return
        }
        val resume = m.kind == Kind.VOD || m.kind == Kind.EPISODE
        player.setMediaItem(MediaItem.fromUri(url), if (resume) store.position(m) else 0L)
        player.prepare()
        player.play()
        Session.account?.let { store.addRecent(it, m); fav = store.isFav(it, m) }
        introEnd = Session.seriesKey?.let { store.introEnd(it) }
        epgNow = emptyList()
        if (m.kind == Kind.LIVE && api != null) lifecycleScope.launch {
            epgNow = attempt { api.shortEpg(m.id) }.getOrDefault(emptyList())
        }
    }

    fun playArchive(e: EpgEntry) {
        val m = current ?: return
        archiveReq = ArchiveReq(m.id, e.start, e.durationMin, e.title)
        showGuide = false
        loadCurrentStream()
    }

    private fun backToLive() {
        archiveReq = null
        loadCurrentStream()
    }

    /** Films and episodes only, once the duration is known. */
    private fun savePosition() {
        val m = current ?: return
        if (m.kind != Kind.VOD && m.kind != Kind.EPISODE) return
        val dur = player.duration
        if (dur != C.TIME_UNSET && dur > 0) store.savePosition(m, player.currentPosition, dur)
    }

    private fun switchTo(i: Int) {
        savePosition()
        index = i
        archiveReq = null
        showGuide = false
        loadCurrentStream()
    }

    /** Channel up/down, wrapping round the list. */
    private fun zap(d: Int) {
        if (queue.isNotEmpty()) switchTo((index + d).mod(queue.size))
    }

    fun isFav(): Boolean = fav

    private fun toggleFav() {
        val m = current ?: return
        Session.account?.let { fav = store.toggleFav(it, m) }
    }

    fun setControlsVisible(v: Boolean) { controlsShown = v }

    /** A short-lived text in the middle of the screen. */
    fun showHud(text: String) {
        hud = text
        hudJob?.cancel()
        hudJob = lifecycleScope.launch { delay(1200); hud = null }
    }

    fun seekBy(ms: Long) {
        player.seekTo((player.currentPosition + ms).coerceAtLeast(0L))
        showHud(if (ms > 0) "⏩ ${ms / 1000} ث" else "⏪ ${-ms / 1000} ث")
    }

    fun trackLabel(group: Tracks.Group, index: Int): String {
        val f = group.getTrackFormat(index)
        val lang = f.language?.takeIf { it.isNotBlank() && it != C.LANGUAGE_UNDETERMINED }
            ?.let { Locale.forLanguageTag(it).displayLanguage }
        return listOfNotNull(f.label, lang).distinct().joinToString(" · ").ifBlank { "مسار ${index + 1}" }
    }

    private fun selectTrack(g: Tracks.Group) {
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(g.type, false)
            .setOverrideForType(TrackSelectionOverride(g.mediaTrackGroup, 0))
            .build()
        showTracks = false
    }

    private fun disableSubtitles() {
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
        showTracks = false
    }

    override fun onPause() {
        super.onPause()
        savePosition()
    }

    override fun onStop() {
        super.onStop()
        savePosition()
        player.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        player.release()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // صورة داخل صورة عند مغادرة التطبيق أثناء التشغيل
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && player.isPlaying) {
            playerView?.hideController()
            PlayerActivityExternalSyntheticApiModelOutline0.enterPictureInPicture(
                this, PlayerActivityExternalSyntheticApiModelOutline0.newPictureInPictureParamsBuilder().build())
        }
    }

    // ── Compose layers, drawn by PlayerContent above the PlayerView ──

    @Composable
    fun GestureLayer() {
        Box(
            Modifier.fillMaxSize()
                .pointerInput(Unit) { detectPlayerTapGestures(gestures = true, this@PlayerActivity) }
                .pointerInput(Unit) { detectPlayerVerticalDrag(gestures = true, this@PlayerActivity) },
            contentAlignment = Alignment.Center,
        ) {
            hud?.let {
                Text(it, Modifier.background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(12.dp))
                    .padding(horizontal = 18.dp, vertical = 10.dp), color = Color.White, fontSize = 22.sp)
            }
        }
    }

    @Composable
    fun Overlay() {
        val m = current ?: return
        val intro = introEnd
        if (m.kind == Kind.EPISODE && intro != null) {
            // Position is polled, since the player does not report it as state.
            var pos by remember { mutableLongStateOf(0L) }
            LaunchedEffect(m.key) { while (true) { pos = player.currentPosition; delay(500) } }
            if (pos < intro) Box(Modifier.fillMaxSize().padding(bottom = 80.dp, start = 24.dp, end = 24.dp),
                contentAlignment = Alignment.BottomEnd) {
                TextButton(onClick = { player.seekTo(intro) },
                    modifier = Modifier.background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(20.dp)),
                    content = skipIntroLabel)
            }
        }
        if (!controlsShown) return
        val live = m.kind == Kind.LIVE
        Column(Modifier.fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.8f), Color.Transparent)))
            .padding(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { finish() }, content = backIcon)
                Column(Modifier.weight(1f)) {
                    Text(archiveReq?.title ?: m.name, color = Color.White, fontWeight = FontWeight.Bold,
                        fontSize = 18.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (archiveReq == null) {
                        epgNow.getOrNull(0)?.let { Text("الآن ${hm(it.start)}: ${it.title}", color = Gold, fontSize = 13.sp, maxLines = 1) }
                        epgNow.getOrNull(1)?.let { Text("التالي ${hm(it.start)}: ${it.title}", color = Muted, fontSize = 13.sp, maxLines = 1) }
                    }
                }
                if (Session.account != null) IconButton(onClick = { toggleFav() }) { FavoriteIcon(this@PlayerActivity)() }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                if (live) {
                    IconButton(onClick = { zap(-1) }, content = previousChannelIcon)
                    IconButton(onClick = { zap(1) }, content = nextChannelIcon)
                    if (Session.api != null) TextButton(onClick = { showGuide = true }, content = guideLabel)
                    if (archiveReq != null) TextButton(onClick = { backToLive() }, content = backToLiveLabel)
                }
                if (m.kind == Kind.EPISODE && index + 1 < queue.size) TextButton(onClick = { switchTo(index + 1) }, content = nextEpisodeLabel)
                TextButton(onClick = { showTracks = true }, content = tracksLabel)
                TextButton(onClick = { showSettings = true }, content = settingsLabel)
            }
        }
    }

    @Composable
    fun GuideSheet() {
        val m = current
        val api = Session.api
        if (!showGuide || m == null || api == null) return
        var epg by remember(m.id) { mutableStateOf<List<EpgEntry>?>(null) }
        var err by remember(m.id) { mutableStateOf<String?>(null) }
        LaunchedEffect(m.id) {
            attempt { api.fullEpg(m.id) }
                .onSuccess { l -> epg = l.distinctBy { it.start } }
                .onFailure { err = it.friendly() }
        }
        Sheet("دليل البرامج — ${m.name}", { showGuide = false }, closeGuideLabel) {
            val list = epg
            when {
                err != null -> Text(err!!, color = Muted)
                list == null -> Text("جارٍ التحميل…", color = Muted)
                list.isEmpty() -> Text("لا يوجد دليل لهذه القناة", color = Muted)
                else -> {
                    val state = rememberLazyListState()
                    // Open at the airing programme.
                    LaunchedEffect(list) { list.indexOfFirst { it.isNow() }.takeIf { it >= 0 }?.let { state.scrollToItem(it) } }
                    val itemKey = GuideSheetItemKey({ (it as EpgEntry).start }, list)
                    LazyColumn(state = state) {
                        items(
                            count = list.size,
                            key = { itemKey(it)!! },
                            contentType = GuideSheetItemContentType(GuideSheetNullLambda, list),
                        ) { i ->
                            val e = list[i]
                            val now = e.isNow()
                            Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(hm(e.start), color = if (now) Gold else Muted, fontSize = 13.sp)
                                Text((if (now) "● " else "") + e.title, Modifier.weight(1f).padding(horizontal = 10.dp),
                                    color = if (now) Gold else Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                if (m.hasArchive && e.isPast()) {
                                    TextButton(onClick = PlayerArchiveAction(this@PlayerActivity, e)) { Text("▶ أرشيف", color = Color.White) }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Composable
    fun TracksSheet() {
        if (!showTracks) return
        Sheet("الصوت والترجمة", { showTracks = false }, closeTracksLabel) {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text("الصوت", color = Gold, fontWeight = FontWeight.Bold)
                tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }.forEach { g ->
                    TextButton(onClick = { selectTrack(g) }) { TrackOptionLabelA(g, this@PlayerActivity)(this) }
                }
                Text("الترجمة", color = Gold, fontWeight = FontWeight.Bold)
                TextButton(onClick = { disableSubtitles() }, content = noSubtitlesLabel)
                tracks.groups.filter { it.type == C.TRACK_TYPE_TEXT }.forEach { g ->
                    TextButton(onClick = { selectTrack(g) }) { TrackOptionLabelB(g, this@PlayerActivity)(this) }
                }
            }
        }
    }

    @Composable
    fun SettingsSheet() {
        if (!showSettings) return
        Sheet("الإعدادات", { showSettings = false }, closeSettingsLabel) {
            SettingRow("السرعة") {
                TextButton(onClick = {
                    playbackSpeed = SPEEDS[(SPEEDS.indexOf(playbackSpeed) + 1) % SPEEDS.size]
                    player.setPlaybackSpeed(playbackSpeed)
                }) { SpeedLabel(this@PlayerActivity)(this) }
            }
            SettingRow("وضع العرض") {
                TextButton(onClick = { resizeIdx = (resizeIdx + 1) % RESIZE_MODES.size }) { ResizeModeLabel(this@PlayerActivity)(this) }
            }
            SettingRow("حجم الترجمة") {
                TextButton(onClick = { subScale = (subScale - 0.25f).coerceAtLeast(0.5f) }) { Text("−", color = Color.White) }
                Text("${(subScale * 100).toInt()}%", color = Color.White)
                TextButton(onClick = { subScale = (subScale + 0.25f).coerceAtMost(2.5f) }) { Text("+", color = Color.White) }
            }
            val series = Session.seriesKey
            if (current?.kind == Kind.EPISODE && series != null) SettingRow("المقدمة") {
                TextButton(onClick = {
                    introEnd = player.currentPosition
                    store.setIntroEnd(series, introEnd)
                    showHud("تم حفظ نهاية المقدمة")
                }, content = markIntroEndLabel)
                if (introEnd != null) TextButton(onClick = { introEnd = null; store.setIntroEnd(series, null) }, content = clearIntroLabel)
            }
        }
    }

    @Composable
    private fun Sheet(title: String, onClose: () -> Unit, close: @Composable RowScope.() -> Unit,
                      content: @Composable ColumnScope.() -> Unit) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
            Column(Modifier.fillMaxWidth().heightIn(max = 440.dp)
                .background(Surface1.copy(alpha = 0.96f), RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                .padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(title, Modifier.weight(1f), color = Color.White, fontWeight = FontWeight.Bold, fontSize = 18.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    TextButton(onClick = onClose, content = close)
                }
                content()
            }
        }
    }

    @Composable
    private fun SettingRow(label: String, content: @Composable RowScope.() -> Unit) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f), color = Muted)
            content()
        }
    }

    /** Guide times as HH:mm with ASCII digits. */
    private fun hm(sec: Long): String = SimpleDateFormat("HH:mm", Locale.ENGLISH).format(Date(sec * 1000))
}
