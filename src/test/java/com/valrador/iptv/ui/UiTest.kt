package com.valrador.iptv.ui

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.valrador.iptv.MainActivity
import com.valrador.iptv.StubServer
import com.valrador.iptv.data.Account
import com.valrador.iptv.data.Session
import com.valrador.iptv.data.SupabaseConfig
import com.valrador.iptv.player.PlayerActivity
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

/**
 * Starts MainActivity under Robolectric against the Xtream stand-in and drives it the way the
 * launcher does: the compose clock only moves when a wait advances it (Home's clock and the
 * spinners never go idle), network answers arrive while the main looper is pumped, and clicks go
 * through semantics actions so that nodes below the fold are reached too.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
abstract class UiTest {
    /** The Xtream stand-in reads [catalog], a copy of stubs/catalog.json, at every call. */
    val catalog: File = File.createTempFile("catalog", ".json").apply { writeText(File("stubs/catalog.json").readText()) }
    @get:Rule val xtream = StubServer("xtream.py", "--catalog", catalog.path)
    // The rule's default unconfined dispatcher would run the screens' coroutines on from the
    // network thread once a call returns (navigating there throws); this one resumes them on the
    // main thread when the clock moves, as the app's own dispatcher does.
    @get:Rule val rule = createEmptyComposeRule(StandardTestDispatcher())
    private var scenario: ActivityScenario<MainActivity>? = null

    val demo get() = Account("", xtream.url, "demo", "demo123")

    /**
     * Session is process-wide and keeps the Store of the first test (later tests' fresh preferences
     * never reach it), so each test starts from, and leaves, a clean one.
     */
    @Before @After fun cleanState() {
        rule.mainClock.autoAdvance = false
        // Compose state is reset while the app still runs: written between tests, it left the next
        // tests' screens frozen.
        Brand.apply("DIAMOND TV", "")
        scenario?.close()
        pump(500)
        SupabaseConfig.url = ""; SupabaseConfig.key = ""
        Session.init(RuntimeEnvironment.getApplication())
        Session.logout()
        Session.unlocked = false; Session.adultUnlocked = false; Session.selected = null
        Session.queue = emptyList()
        with(Session.store) {
            pin = null; lockAdult = false; themeIndex = 3; lastMsgId = 0; activatedHash = null
            brandName = ""; brandLogo = ""; brandAccent = 0L; brandLive = ""
            profiles().forEach { deleteProfile(it) }
        }
    }

    /** Logs in to the Xtream stand-in as a previous run would have, so the app opens on Home. */
    fun loggedIn() = runBlocking { Session.connect(demo, false) }

    /** Starts (or, as at the app's next start, restarts) MainActivity and waits past the intro. */
    fun start() {
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        pump(2500)
    }

    /** The player the app asked for: the names in its list and the index it starts at. */
    fun playerStarted(): Pair<List<String>, Int> {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, intent?.component?.className)
        return Session.queue.map { it.name } to intent.getIntExtra("index", -1)
    }

    /** Comes back from the player: the app pauses while it plays and resumes once it closes. */
    fun returnFromPlayer() {
        scenario?.moveToState(Lifecycle.State.STARTED)
        scenario?.moveToState(Lifecycle.State.RESUMED)
        pump()
    }

    /** Moves the compose clock and the main looper on while the stand-ins answer on their threads. */
    fun pump(ms: Long = 800) = repeat((ms / 100).toInt()) { step() }

    private fun step() {
        rule.mainClock.advanceTimeBy(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(5)
    }

    fun count(m: SemanticsMatcher) = rule.onAllNodes(m).fetchSemanticsNodes().size
    fun shown(text: String) = count(hasText(text, substring = true) or hasContentDescription(text, substring = true)) > 0

    /** Waits up to ten seconds for [text], then lets transitions end. */
    fun see(text: String) {
        val end = System.currentTimeMillis() + 10_000
        while (!shown(text)) {
            check(System.currentTimeMillis() < end) {
                "\"$text\" never showed; on screen: " + rule.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
                    .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
            }
            step()
        }
        pump(400)
    }

    fun node(text: String): SemanticsNodeInteraction {
        see(text)
        val exact = (hasText(text) or hasContentDescription(text)) and hasClickAction()
        return rule.onAllNodes(if (count(exact) > 0) exact else (hasText(text, substring = true) or hasContentDescription(text, substring = true)) and hasClickAction()).onFirst()
    }

    fun click(text: String) { node(text).performSemanticsAction(SemanticsActions.OnClick); pump() }
    fun longClick(text: String) { node(text).performSemanticsAction(SemanticsActions.OnLongClick); pump() }

    /** Fills the text field whose label or placeholder holds [label]. */
    fun type(label: String, value: String) {
        see(label)
        rule.onAllNodes(hasSetTextAction() and hasText(label, substring = true)).onFirst().performTextReplacement(value)
        pump()
    }

    /** The owner stand-in reads [ownerCfg], a copy of stubs/owner.json, at every call. */
    val ownerCfg: File = File.createTempFile("owner", ".json").apply { control() }
    fun ownerStub() = StubServer("owner.py", "--config", ownerCfg.path,
        "--state", File.createTempFile("devices", ".json").apply { delete() }.path)

    /** Rewrites the owner's control record: stubs/owner.json's with [changes]. */
    fun File.control(vararg changes: Pair<String, Any>) {
        val cfg = JSONObject(File("stubs/owner.json").readText())
        changes.forEach { (k, v) -> cfg.getJSONObject("control").put(k, v) }
        writeText(cfg.toString())
    }

    fun useOwner(stub: StubServer) { SupabaseConfig.url = stub.url; SupabaseConfig.key = "stub-anon-key" }
}
