package com.jallevan.app.jobs

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.jallevan.app.MainActivity
import com.jallevan.app.data.Api
import com.jallevan.app.data.Session
import com.jallevan.stubs.Host
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The screen for tests that type into a dialog. Robolectric measures a dialog at the platform's preferred
 * dialog width (320dp) first and then at the screen's, on every layout pass on a wider screen, so a text
 * field in it never lets Compose go idle there.
 */
const val NARROW = "w320dp-h1000dp"

// A job as a user does it: the app started by MainActivity, against the stand-ins that Host starts.
@RunWith(RobolectricTestRunner::class)
abstract class JobTest {
    @get:Rule val compose = createEmptyComposeRule()
    val app: Application = ApplicationProvider.getApplicationContext()
    val backend get() = Host.backend
    var scenario: ActivityScenario<MainActivity>? = null
    val phone = "0100000001"
    val password = "secret12"

    @Before fun startHost() {
        Host.start(app)
        Session.welcome = null
    }

    @After fun stopHost() {
        scenario?.close()
        Host.stop()
    }

    fun str(id: Int, vararg args: Any): String = app.getString(id, *args)

    /** Starts the app as the launcher (or a link) does and lets the splash pass. */
    fun launch(intent: Intent? = null) {
        scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
        compose.mainClock.advanceTimeBy(1000)
        compose.waitForIdle()
    }

    /** A registered user whose remembered session opens the main shell at start. */
    fun launchSignedIn() {
        backend.addUser(phone, password)
        Session.init(app)
        runBlocking(Dispatchers.IO) { Api.login(phone, password) }
        launch()
    }

    fun node(text: String): SemanticsNodeInteraction = compose.onNodeWithText(text, substring = true, useUnmergedTree = true)

    fun tap(text: String) {
        waitFor(text)
        val n = compose.onAllNodesWithText(text).onFirst()
        runCatching { n.performScrollTo() }
        n.performClick()
        compose.waitForIdle()
    }

    fun type(label: String, value: String) {
        waitFor(label)
        compose.onAllNodes(hasSetTextAction() and hasText(label, substring = true)).onFirst().performTextReplacement(value)
    }

    fun shown(text: String) = compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String, ms: Long = 10_000) = try {
        compose.waitUntil(ms) { shown(text) }
    } catch (e: Throwable) {
        throw AssertionError("'$text' not shown; requests: ${backend.requests}; the screen:\n" + compose.onRoot().printToString(), e)
    }
}
