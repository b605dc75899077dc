package com.valrador.iptv

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/** A button that carries no text, such as Home's search icon. */
val textlessButton = SemanticsMatcher("text-less button") {
    it.config.getOrNull(SemanticsProperties.Role) == Role.Button && it.config.getOrNull(SemanticsProperties.Text) == null
}

/**
 * Starts the app under Robolectric (not a test: `bash start.sh` runs it). Steps come from the system
 * property launch.steps, e.g. "type:User=demo;click:Login;wait:3000;shot:home;back"; screenshots and
 * the final screen go to launch.out (default launch-out/), and the texts on screen are printed.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class AppLauncher {
    // A standard test dispatcher brings coroutines back to the main thread after network calls, as
    // the app's own dispatcher does; the rule's default would go on on the network thread.
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    private var shown: Activity? = null
    private var player: ActivityScenario<Activity>? = null
    private val out = File(System.getProperty("launch.out").orEmpty().ifBlank { "launch-out" })

    @Test fun launch() {
        rule.mainClock.autoAdvance = false
        settle(1000)
        shot("intro")
        settle(2000)
        try {
            for (step in System.getProperty("launch.steps").orEmpty().split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
                println("== step: $step")
                val (op, arg) = step.split(":", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                when (op) {
                    // Semantics actions reach nodes below the fold too, where a touch would miss.
                    "click" -> node(arg).performSemanticsAction(SemanticsActions.OnClick)
                    // The Nth button that carries no text (from 0), e.g. Home's search.
                    "button" -> rule.onAllNodes(textlessButton)[arg.toInt()].performSemanticsAction(SemanticsActions.OnClick)
                    "longclick" -> node(arg).performSemanticsAction(SemanticsActions.OnLongClick)
                    "type" -> arg.split("=", limit = 2).let { (label, value) ->
                        rule.onAllNodes(hasSetTextAction() and hasText(label, substring = true)).onFirst().performTextReplacement(value)
                    }
                    "wait" -> settle(arg.toLong())
                    "shot" -> shot(arg)
                    // From the player, back closes it and the app resumes, as on a device.
                    "back" -> player?.let {
                        it.close(); player = null; shown = null
                        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
                    } ?: rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
                    // Opens the activity the app asked for (the player) over the paused app, for the next shots.
                    "player" -> {
                        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
                        player = ActivityScenario.launch<Activity>(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
                            .onActivity { shown = it }
                    }
                    else -> error("unknown step $step")
                }
                settle(1000)
            }
        } finally {
            shot("final")
        }
    }

    /** Lets frames, delays and the main looper run while network calls finish on their threads. */
    private fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            rule.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        rule.waitForIdle()
    }

    private fun node(text: String): SemanticsNodeInteraction {
        val exact = (hasText(text) or hasContentDescription(text)) and hasClickAction()
        val any = if (rule.onAllNodes(exact).fetchSemanticsNodes().isNotEmpty()) exact
            else (hasText(text, substring = true) or hasContentDescription(text, substring = true)) and hasClickAction()
        return rule.onAllNodes(any).onFirst()
    }

    private fun shot(name: String) {
        out.mkdirs()
        val file = File(out, "$name.png")
        rule.runOnUiThread {
            val view = (shown ?: rule.activity).window.decorView.rootView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("==== screen '$name' -> $file")
        rule.onAllNodes(isRoot(), true).fetchSemanticsNodes().forEach { printTexts(it) }
        shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()?.let { println("started activity: ${it.component}") }
        println("==== end of screen '$name'")
    }

    private fun printTexts(node: SemanticsNode) {
        val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[field] $it" })
        texts.filter { it.isNotBlank() }.forEach { println("  $it") }
        node.children.forEach { printTexts(it) }
    }
}
