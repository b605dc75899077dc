/*
 * Checks XtreamApi against a MockWebServer that copies the player_api.php endpoint. The dispatcher
 * answers only when the path and both credentials match, and gives 404 otherwise. Replies are
 * registered under the action plus its sorted extra query parameters, so each test calls
 * reply(...) and then the API method. The tests cover JSON parsing, mapping failures to
 * AuthException, IOException and friendly() text, and building playback URLs. They count requests
 * to show which bodies are cached and which are fetched each time.
 */
package com.valrador.iptv.data

import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XtreamApiTest {
    /**
     * One server per test instance; setUp starts it and tearDown shuts it down.
     */
    private val server = MockWebServer()
    /** Replies by "action?extra=params" ("" is login); wrong credentials get 404. */
    private val replies = mutableMapOf<String, MockResponse>()
    private lateinit var api: XtreamApi

    @Before fun setUp() {
        // Session is initialised with the application context before any API object is built.
        Session.init(ApplicationProvider.getApplicationContext())
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val u = request.requestUrl!!
                // Query values are compared after decoding, so "u 1" and "p+w" must be
                // percent-encoded by the client to arrive unchanged.
                if (u.encodedPath != "/player_api.php" || u.queryParameter("username") != "u 1" ||
                    u.queryParameter("password") != "p+w") return MockResponse().setResponseCode(404)
                // Builds the lookup key from every parameter other than the credentials and
                // action, sorted by name. For example, stream_id=5 and limit=2 become
                // "get_short_epg?limit=2&stream_id=5".
                val extra = u.queryParameterNames.filter { it !in setOf("username", "password", "action") }
                    .sorted().joinToString("&") { "$it=${u.queryParameter(it)}" }
                // Login sends no action, so its key is "" when there are no extras.
                return replies[u.queryParameter("action").orEmpty() + if (extra.isEmpty()) "" else "?$extra"]
                    ?: MockResponse().setResponseCode(404)
            }
        }
        // Binds to loopback on port 0, so the OS picks a free port.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // The base URL ends with a slash and uses the credentials that the dispatcher checks.
        api = XtreamApi(Account("", server.url("/").toString(), "u 1", "p+w"))
    }

    @After fun tearDown() = server.shutdown()

    private fun reply(key: String, body: String, code: Int = 200) {
        replies[key] = MockResponse().setResponseCode(code).setBody(body)
    }
    /**
     * NO_WRAP keeps the Base64 text on one line, so it can sit inside a JSON string.
     */
    private fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.NO_WRAP)
    /**
     * Runs the block through attempt and returns its failure. If the block succeeds, the !! throws
     * and the test fails.
     */
    private fun <T> fails(block: suspend () -> T): Throwable = runBlocking { attempt(block) }.exceptionOrNull()!!

    /**
     * exp_date as a string becomes a Long, max_connections stays a string, and a null active_cons
     * becomes "".
     */
    @Test fun loginReturnsUserInfoAndIsNeverCached() = runBlocking {
        reply("", """{"user_info":{"auth":1,"username":"u 1","status":"Active","exp_date":"1700000000",
            "max_connections":"2","active_cons":null}}""")
        assertEquals(UserInfo("u 1", "Active", 1700000000L, "2", ""), api.login())
        // The client sends the same User-Agent that Store gives by default.
        assertEquals("IPTVPlayer/1.0 (Linux; Android)", server.takeRequest().getHeader("User-Agent"))
        // A second login reaches the server again, so login replies are never cached.
        api.login()
        assertEquals(2, server.requestCount)
    }

    /**
     * Both auth 0 and a body without user_info count as refused credentials.
     */
    @Test fun loginRefusedByAuthZeroOrMissingUserInfo() {
        reply("", """{"user_info":{"auth":0}}""")
        assertTrue(fails { api.login() } is AuthException)
        reply("", """{"server_info":{}}""")
        assertTrue(fails { api.login() } is AuthException)
    }

    /**
     * 401 and 403 become AuthException. 500 becomes a plain IOException whose friendly text names
     * the status.
     */
    @Test fun httpErrorsBecomeAuthOrIoFailures() {
        reply("", "", 401)
        assertTrue(fails { api.login() } is AuthException)
        reply("", "", 403)
        assertTrue(fails { api.login() } is AuthException)
        reply("", "", 500)
        val e = fails { api.login() }
        assertTrue(e is IOException && e !is AuthException)
        assertTrue(e.friendly().contains("HTTP 500"))
        // A non-JSON body fails the same way a JSONException does, judged by its friendly() text.
        reply("", "<html>not json</html>")
        assertEquals(JSONException("").friendly(), fails { api.login() }.friendly())
    }

    /**
     * friendly() picks text by exception type. A message-less RuntimeException gets the generic
     * text, while an IllegalStateException keeps its own message.
     */
    @Test fun friendlyMapsEachKindOfFailure() {
        assertTrue(AuthException().friendly().contains("كلمة المرور"))
        assertTrue(UnknownHostException("h").friendly().contains("تعذّر الوصول"))
        assertTrue(SocketTimeoutException().friendly().contains("مهلة"))
        assertTrue(JSONException("x").friendly().contains("Xtream"))
        assertEquals("boom", IllegalStateException("boom").friendly())
        assertEquals("حدث خطأ غير متوقع", RuntimeException().friendly())
    }

    /**
     * A reply that is not a JSON array gives an empty list and does not fail.
     */
    @Test fun categoriesAndStreamsPerKind() = runBlocking {
        reply("get_live_categories", """[{"category_id":"7","category_name":"News"}]""")
        reply("get_vod_categories", """[{"category_id":"8","category_name":"Films"}]""")
        reply("get_series_categories", "not an array")
        // The bare 17 in the array is skipped. Number 3 becomes "3", tv_archive 1 becomes true,
        // and the string "4" becomes the Int 4.
        reply("get_live_streams?category_id=7", """[{"stream_id":5,"name":"Ch","stream_icon":"i","num":3,
            "tv_archive":1,"tv_archive_duration":"4"}, 17]""")
        reply("get_vod_streams", """[{"stream_id":6,"name":"F","stream_icon":"p","container_extension":"mkv",
            "rating":"7.5","added":"1600000000"}]""")
        reply("get_series?category_id=9", """[{"series_id":11,"name":"S","cover":"c","rating":"8","last_modified":"12"}]""")
        assertEquals(listOf(Category("7", "News")), api.categories(Kind.LIVE))
        assertEquals(listOf(Category("8", "Films")), api.categories(Kind.VOD))
        assertEquals(emptyList<Category>(), api.categories(Kind.SERIES))
        assertEquals(listOf(Media(Kind.LIVE, "5", "Ch", "i", number = "3", hasArchive = true, archiveDuration = 4)),
            api.streams(Kind.LIVE, "7"))
        // A null category sends no category_id, so the request matches the plain "get_vod_streams"
        // key.
        assertEquals(listOf(Media(Kind.VOD, "6", "F", "p", ext = "mkv", rating = "7.5", added = 1600000000L)),
            api.streams(Kind.VOD, null))
        // For series, series_id, cover and last_modified fill the id, image and added fields.
        assertEquals(listOf(Media(Kind.SERIES, "11", "S", "c", rating = "8", added = 12L)),
            api.streams(Kind.SERIES, "9"))
    }

    /**
     * movie_data's name wins over info's, the first backdrop is taken, and the container extension
     * comes from movie_data.
     */
    @Test fun vodInfoPrefersServerFieldsAndFallsBackToTheMedia() = runBlocking {
        val m = Media(Kind.VOD, "1", "Listed", "list.png", ext = "avi", rating = "6")
        reply("get_vod_info?vod_id=1", """{"info":{"name":"Info name","description":"D","movie_image":"big.png",
            "backdrop_path":["b1","b2"],"actors":"A","release_date":"2020","rating":"9"},
            "movie_data":{"name":"Data name","container_extension":"mkv"}}""")
        val full = api.vodInfo(m)
        assertEquals(listOf("Data name", "D", "big.png", "b1", "A", "2020", "9", "mkv"),
            listOf(full.name, full.plot, full.poster, full.backdrop, full.cast, full.release, full.rating, full.ext))
        // When info is an array rather than an object, name, image, rating and extension fall back
        // to the listed Media and the rest are empty.
        reply("get_vod_info?vod_id=2", """{"info":[]}""")
        assertEquals(MovieInfo("Listed", "", "list.png", "", "", "", "", "", "", "6", "avi"),
            api.vodInfo(m.copy(id = "2")))
    }

    /**
     * Seasons sort by number (1, 2, 10, not 1, 10, 2), and the empty season "3" is dropped.
     * Episodes sort by episode number, so "2" comes before "10".
     */
    @Test fun seriesInfoSortsSeasonsAndEpisodesAndDropsEmptySeasons() = runBlocking {
        reply("get_series_info?series_id=4", """{"episodes":{
            "10":[{"id":"a","episode_num":"1","title":"T10"}],
            "2":[{"id":"c","episode_num":"10","container_extension":"mkv"},
                 {"id":"b","episode_num":"2","info":{"movie_image":"e.png","plot":"P","duration":"40"}}],
            "3":[], "1":[{"id":"d","episode_num":"1"}]}}""")
        val s = api.seriesInfo(Media(Kind.SERIES, "4", "Show", "cover.png"))
        assertEquals("Show", s.name)
        assertEquals(listOf("1", "2", "10"), s.seasons.map { it.first })
        val two = s.seasons[1].second
        assertEquals(listOf("b", "c"), two.map { it.media.id })
        // Episode names take the form "Show · S2E2". The image comes from the episode's info, and
        // the extension defaults to mp4.
        assertEquals(Episode(Media(Kind.EPISODE, "b", "Show · S2E2", "e.png", ext = "mp4"), "2", "", "P", "40"), two[0])
        // Without an episode image, the series cover is used.
        assertEquals(Media(Kind.EPISODE, "c", "Show · S2E10", "cover.png", ext = "mkv"), two[1].media)
    }

    /**
     * The title is Base64-decoded, limit=2 is sent, and each call goes to the server.
     */
    @Test fun shortEpgDecodesBase64AndIsNotCached() = runBlocking {
        reply("get_short_epg?limit=2&stream_id=5", """{"epg_listings":[{"title":"${b64("نشرة الأخبار")}",
            "start_timestamp":"100","stop_timestamp":"200"}]}""")
        assertEquals(listOf(EpgEntry("نشرة الأخبار", 100, 200)), api.shortEpg("5"))
        api.shortEpg("5")
        assertEquals(2, server.requestCount)
        // A body without epg_listings gives an empty list.
        reply("get_short_epg?limit=2&stream_id=6", "{}")
        assertEquals(emptyList<EpgEntry>(), api.shortEpg("6"))
    }

    /**
     * Entries with start 0, stop not after start, or a non-numeric time are dropped. The rest sort
     * by start, and their descriptions are decoded as well.
     */
    @Test fun fullEpgDropsBadEntriesAndSortsByStart() = runBlocking {
        fun e(t: String, start: String, stop: String) =
            """{"title":"${b64(t)}","description":"${b64("$t!")}","start_timestamp":"$start","stop_timestamp":"$stop"}"""
        reply("get_simple_data_table?stream_id=5", """{"epg_listings":[${e("late", "300", "400")},
            ${e("zero", "0", "50")},${e("backwards", "500", "500")},${e("bad", "x", "9")},${e("early", "100", "200")}]}""")
        assertEquals(listOf(EpgEntry("early", 100, 200, "early!"), EpgEntry("late", 300, 400, "late!")),
            api.fullEpg("5"))
    }

    /**
     * Spaces and the trailing slash are trimmed from the server URL, and the credentials are
     * percent-encoded into the path. Live uses the format it is given; VOD and episodes use the
     * Media's own extension.
     */
    @Test fun playbackAndArchiveUrlsEncodeCredentialsIntoThePath() {
        val a = XtreamApi(Account("", " http://h:8080/ ", "u 1", "p+w"))
        assertEquals("http://h:8080/live/u%201/p%2Bw/5.m3u8", a.streamUrl(Media(Kind.LIVE, "5", "", ""), "m3u8"))
        assertEquals("http://h:8080/movie/u%201/p%2Bw/6.mp4", a.streamUrl(Media(Kind.VOD, "6", "", ""), "ts"))
        assertEquals("http://h:8080/series/u%201/p%2Bw/7.mkv", a.streamUrl(Media(Kind.EPISODE, "7", "", "", ext = "mkv"), "ts"))
        // The archive start is formatted as yyyy-MM-dd:HH-mm in the default time zone. The zone is
        // pinned to UTC so the expected text is fixed, and the finally block restores it for later
        // tests.
        val tz = TimeZone.getDefault()
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
            assertEquals("http://h:8080/timeshift/u%201/p%2Bw/45/2023-11-14:22-13/5.ts", a.archiveUrl("5", 1700000000L, 45))
        } finally {
            TimeZone.setDefault(tz)
        }
    }

    /**
     * The 500 reply is not cached. The first successful body is, so the changed reply goes unseen
     * until clearCache, with only two requests made.
     */
    @Test fun cachedBodiesServeRepeatsUntilClearCacheAndErrorsAreNotCached() = runBlocking {
        reply("get_live_categories", "", 500)
        fails { api.categories(Kind.LIVE) }
        reply("get_live_categories", """[{"category_id":"1","category_name":"A"}]""")
        api.categories(Kind.LIVE)
        reply("get_live_categories", """[{"category_id":"2","category_name":"B"}]""")
        assertEquals("A", api.categories(Kind.LIVE).single().name)
        assertEquals(2, server.requestCount)
        api.clearCache()
        assertEquals("B", api.categories(Kind.LIVE).single().name)
    }
}
