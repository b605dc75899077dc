/*
 * Drives PlayerActivity under Robolectric against a StubServer running xtream.py, with an empty
 * Compose rule for its overlay. connect() signs in a demo account and fetches the live list.
 * launch() then starts the activity the way a screen does and keeps the instance in player.
 * Assertions read the ExoPlayer's current media item URI, the guide's archive request and
 * Session.store. settle() advances the main looper's clock in steps, because loading and errors
 * arrive from player threads. clean() resets the shared Session and store fields the tests change.
 */
package com.valrador.iptv.player

import android.app.Activity
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.hls.HlsManifest
import androidx.test.core.app.ActivityScenario
import com.valrador.iptv.StubServer
import com.valrador.iptv.data.Account
import com.valrador.iptv.data.EpgEntry
import com.valrador.iptv.data.Kind
import com.valrador.iptv.data.Media
import com.valrador.iptv.data.Session
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

/** Job 15: PlayerActivity against the Xtream stand-in, as the screens start it. */
@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    @get:Rule val stub = StubServer("xtream.py")
    /**
     * The empty rule attaches to whatever activity ActivityScenario launches, and does not create
     * one of its own.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Reads the signed-in account each time; this throws if the session has been logged out.
     */
    private val acc get() = Session.account!!
    private lateinit var live: List<Media>
    private lateinit var player: PlayerActivity

    @Before fun connect() {
        Session.init(RuntimeEnvironment.getApplication())
        runBlocking { Session.connect(Account("", stub.url, "demo", "demo123"), false) }
        // The stub's live channels in listing order; the first has id 101 and the last 105.
        live = runBlocking { Session.api!!.streams(Kind.LIVE, null) }
        // The store outlives a test in the sandbox; every test starts from the default format.
        Session.store.liveFormat = "ts"
    }

    @After fun clean() {
        Session.store.liveFormat = "ts"
        // Clears the position that the film test writes for VOD 201.
        Session.store.clearPosition(Media(Kind.VOD, "201", "", ""))
        Session.selected = null; Session.seriesKey = null; Session.queue = emptyList()
        Session.logout()
    }

    /** What a screen does: start() from an activity, then the activity it asked for is launched. */
    private fun launch(list: List<Media>, index: Int): ActivityScenario<PlayerActivity> {
        // A bare created Activity acts as the caller. start() records its intent on the shadow,
        // and nextStartedActivity hands that intent to ActivityScenario.
        val caller = Robolectric.buildActivity(Activity::class.java).create().get()
        PlayerActivity.start(caller, list, index)
        return ActivityScenario.launch<PlayerActivity>(shadowOf(caller).nextStartedActivity)
            .also { sc -> sc.onActivity { player = it } }
    }

    /**
     * A missing item gives the string "null", so failed assertions show a readable value.
     */
    private fun uri(): String = player.playerView?.player?.currentMediaItem?.localConfiguration?.uri.toString()

    /** The channel plays live, in either format (a failing stream keeps switching it). */
    private fun assertLive(id: Int) =
        assertTrue(uri(), Regex("${stub.url}/live/demo/demo123/$id\\.(ts|m3u8)").matches(uri()))

    /** Runs the main looper (and its clock) in steps while the player's threads work, until [done]. */
    private fun settle(ms: Long = 3000, done: () -> Boolean = { false }): Boolean {
        // Each step advances 100 ms of looper time and sleeps 20 ms of real time. The default 3000
        // ms gives 30 steps, and the method returns done() once more at the end.
        repeat((ms / 100).toInt()) {
            if (done()) return true
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        return done()
    }

    /** The overlay shows with the PlayerView controller. */
    private fun controls() = player.setControlsVisible(true)

    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun clickIcon(desc: String) = compose.onNodeWithContentDescription(desc).performClick()

    @Test fun liveChannelPlaysItsStreamUrlAndGoesIntoHistory() {
        launch(live, 0).use {
            assertEquals("${stub.url}/live/demo/demo123/101.ts", uri())
            // Starting playback adds the channel to the front of the account's recent list.
            assertEquals("101", Session.store.recent(acc).first().id)
        }
    }

    @Test fun zappingMovesThroughTheListAndWraps() {
        launch(live, 0).use {
            controls()
            // Going back from the first channel wraps to the last (105).
            clickIcon("القناة السابقة")
            assertLive(105)
            clickIcon("القناة التالية")
            assertLive(101)
            clickIcon("القناة التالية")
            assertLive(102)
        }
    }

    @Test fun guidePlaysAPastProgrammeFromTheArchiveThenBackToLive() {
        launch(live, 0).use {
            controls()
            click("دليل")
            // Waits up to 10 s for guide rows that contain the "● " marker.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("● ", substring = true).fetchSemanticsNodes().isNotEmpty() }
            // The guide opens at the airing programme; the one before it is past, so it has the archive.
            compose.onNode(hasScrollToIndexAction()).performScrollToIndex(11)
            compose.onAllNodesWithText("▶ أرشيف").onFirst().performClick()
            val req = player.archiveReq!!
            val now = System.currentTimeMillis() / 1000
            // The archive request covers a whole hour, starts on an hour boundary and ended before
            // now.
            assertEquals(60, req.durationMin)
            assertTrue(req.startSec % 3600 == 0L && req.startSec + 3600 <= now)
            // Formats with the default time zone, as the archive URL does.
            val at = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.ENGLISH).format(Date(req.startSec * 1000))
            assertEquals("${stub.url}/timeshift/demo/demo123/60/$at/101.ts", uri())
            // The stub serves this timeshift URL with HTTP 200.
            assertEquals(200, (URL(uri()).openConnection() as HttpURLConnection).run { responseCode.also { disconnect() } })
            controls()
            click("● مباشر")
            // Returning to live clears the archive request.
            assertNull(player.archiveReq)
            assertLive(101)
        }
    }

    @Test fun liveErrorSwitchesTheFormatButArchiveErrorRestarts() {
        // The stand-in answers 404 for a channel (and an archive) it does not have.
        val gone = Media(Kind.LIVE, "999", "Gone", "", hasArchive = true)
        launch(listOf(gone), 0).use {
            val loaded = mutableListOf(uri())
            val errorFormats = mutableListOf<String>()
            // Records every URI that loads, and the stored live format at each error.
            player.playerView!!.player!!.addListener(object : Player.Listener {
                override fun onTimelineChanged(timeline: Timeline, reason: Int) { loaded += uri() }
                override fun onPlayerError(error: PlaybackException) { errorFormats += Session.store.liveFormat }
            })
            // Live channel 999 first loads as .ts. After its error the player retries as .m3u8
            // within 15 s.
            assertTrue(loaded.toString(), settle(15_000) { loaded.any { it == "${stub.url}/live/demo/demo123/999.m3u8" } })
            assertEquals("${stub.url}/live/demo/demo123/999.ts", loaded.first())

            // An archive that fails is prepared again as it is: the live format stays.
            val hour = System.currentTimeMillis() / 1000 / 3600 * 3600 - 3600
            player.playArchive(EpgEntry("Earlier", hour, hour + 3600))
            settle(1000)
            // Drops errors from before the archive started, so only archive errors are compared.
            errorFormats.clear()
            val format = Session.store.liveFormat
            assertTrue(settle(15_000) { errorFormats.isNotEmpty() })
            // The format at the archive error equals the one before it, so archive errors leave
            // the live format alone.
            assertEquals(format, errorFormats.first())
            assertTrue(uri(), uri().contains("/timeshift/"))
            // The error clears once the archive is prepared again.
            assertTrue(settle(5000) { player.playerView!!.player!!.playerError == null })
        }
    }

    @Test fun m3u8LiveFormatPlaysThroughHls() {
        Session.store.liveFormat = "m3u8"
        launch(live, 0).use {
            val path = "/live/demo/demo123/101"
            assertEquals("${stub.url}$path.m3u8", uri())
            // The playlist's segment is asked for while its HLS manifest is still the one playing.
            val p = player.playerView!!.player!!
            assertTrue(stub.log(), settle(15_000) { p.currentManifest is HlsManifest && stub.log().contains("GET $path.ts") })
            val log = stub.log()
            // The playlist request must exist and come before the segment request.
            assertTrue(log, log.indexOf("GET $path.m3u8") in 0 until log.indexOf("GET $path.ts"))
        }
    }

    @Test fun filmResumesFromItsPositionAndSavesItOnPause() {
        MockWebServer().use { server ->
            server.dispatcher = object : Dispatcher() {
                // Every request gets the MP3 bytes, so the film's explicit url plays a body with a
                // known length.
                override fun dispatch(request: RecordedRequest) = MockResponse().setBody(Buffer().write(mp3()))
            }
            // A film of 90 s whose length the player can read (the stand-in's bodies have none).
            val film = Media(Kind.VOD, "201", "Stub Chase", "", ext = "mp4", url = server.url("/film.mp3").toString())
            Session.store.savePosition(film, 30_000, 90_000)
            launch(listOf(film), 0).use { sc ->
                val p = player.playerView!!.player!!
                // Playback resumes within 1 s of the saved 30 s.
                assertEquals(30_000.0, p.currentPosition.toDouble(), 1000.0)
                assertTrue(settle { p.duration != C.TIME_UNSET })
                // A double tap on the right quarter of the screen moves the position forward, so
                // about 40 s is expected.
                compose.onRoot().performTouchInput { doubleClick(Offset(width * 0.75f, centerY)) }
                // Moving to CREATED stops the activity, which saves the position.
                sc.moveToState(Lifecycle.State.CREATED)
                assertEquals(40_000.0, Session.store.position(film).toDouble(), 2000.0)
                // Progress is stored against the 90 s duration, e.g. 40 000 / 90 000 ≈ 0.44.
                assertEquals(Session.store.position(film) / 90_000f, Session.store.progress(film)!!, 0.01f)
                assertEquals(Session.store.userAgent, server.takeRequest().getHeader("User-Agent"))
            }
        }
    }

    @Test fun nextEpisodeFollowsTheSeason() {
        val series = Media(Kind.SERIES, "301", "Stub Harbour", "")
        // The first season's episodes, in the order seriesInfo returns them.
        val season = runBlocking { Session.api!!.seriesInfo(series) }.seasons.first().second.map { it.media }
        // The series is selected before launch, as the detail screen does.
        Session.selected = series
        launch(season, 0).use {
            assertEquals("${stub.url}/series/demo/demo123/3101.mp4", uri())
            controls()
            click("الحلقة التالية")
            assertEquals("${stub.url}/series/demo/demo123/3102.mp4", uri())
            click("الحلقة التالية")
            assertEquals("${stub.url}/series/demo/demo123/3103.mp4", uri())
            // The last episode has no next one.
            assertTrue(compose.onAllNodesWithText("الحلقة التالية").fetchSemanticsNodes().isEmpty())
        }
    }

    @Test fun favouriteToggleStoresTheChannelForSaved() {
        val ch = live[0]
        // Favourites persist across tests, so the channel is removed first if present.
        if (Session.store.isFav(acc, ch)) Session.store.toggleFav(acc, ch)
        launch(live, 0).use {
            controls()
            clickIcon("مفضلة")
            // Tapping the icon adds channel 101 to the account's favourites.
            assertEquals(listOf("101"), Session.store.favorites(acc).map { it.id })
        }
    }

    /** 90 s of silent constant-bitrate MP3 (MPEG-1 layer III, 32 kbit/s, 32 kHz, mono): 2500 frames of 144 bytes. */
    private fun mp3(): ByteArray {
        val frame = ByteArray(144).also { it[0] = 0xFF.toByte(); it[1] = 0xFB.toByte(); it[2] = 0x18; it[3] = 0xC0.toByte() }
        // Repeats the frame to fill 2500 × 144 = 360 000 bytes; bytes after the four set ones stay
        // zero.
        return ByteArray(2500 * 144) { frame[it % 144] }
    }
}
