/*
 * Exercises the schedules, scenes, energy and outages screens for a signed-in user with one strip,
 * checking both what the screen shows and which requests reached the stub backend.
 * signedInWithStrip seeds the backend and logs in before launch, so the app opens on the main
 * shell. The tap helpers choose among duplicate texts: tapLast aims at the open sheet, which is
 * the last root, and tapSwitchBeside finds the bare clickable next to a label. calls counts
 * recorded requests by method and by a regex matched against the whole path.
 */
package com.jallevan.app.jobs

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import com.jallevan.app.R
import com.jallevan.app.data.Api
import com.jallevan.app.data.Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "w400dp-h1000dp")
class AutomationJobsTest : JobTest() {
    /**
     * Returns the uuid the backend gave the strip. The login happens before launch, so the
     * remembered session is used at start; later checks expect the name Strip A1B2C3.
     */
    private fun signedInWithStrip(): String {
        backend.addUser(phone, password)
        val uuid = backend.addDevice(phone, "a1b2c3")
        Session.init(app)
        runBlocking(Dispatchers.IO) { Api.login(phone, password) }
        launch()
        return uuid
    }

    private fun tapIcon(desc: String) {
        // Waits up to ten seconds for an icon with that description, then taps the first match.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription(desc).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription(desc).onFirst().performClick()
        compose.waitForIdle()
    }

    /** A chip or button of the open sheet (the last root), where the screen below shows the same text. */
    private fun tapLast(text: String) {
        waitFor(text)
        compose.onAllNodesWithText(text).onLast().performClick()
        compose.waitForIdle()
    }

    /** The switch (a bare clickable: no text, no description) beside the node showing [text]. */
    private fun tapSwitchBeside(text: String, useLast: Boolean = false) {
        waitFor(text)
        val all = compose.onAllNodesWithText(text, useUnmergedTree = true)
        // Matches a clickable node with neither text nor content description, which is the shape
        // of a bare switch.
        val bare = hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription)
        (if (useLast) all.onLast() else all.onFirst()).onParent().onChildren().filter(bare).onFirst().performClick()
        compose.waitForIdle()
    }

    /**
     * Regex.matches must cover the whole path, and ".+" also crosses slashes, so the method filter
     * is what separates a DELETE on "/mobile/schedules/.+" from the toggle POST.
     */
    private fun calls(method: String, path: String) = backend.requests.count { it.method == method && Regex(path).matches(it.path) }

    @Test fun schedulesCreateToggleDelete() {
        signedInWithStrip()
        tap(str(R.string.nav_schedules))
        waitFor(str(R.string.schedule_empty))
        tap(str(R.string.schedule_add))
        type(str(R.string.schedule_name), "Lamp")
        tap(str(R.string.schedule_turn_off))
        tap(str(R.string.schedule_pick_outlets))
        tap(str(R.string.outlet_n, 2))
        type(str(R.string.schedule_time), "21:30")
        tap(str(R.string.schedule_custom))
        tap(str(R.string.day_sun))
        tap(str(R.string.save))
        // The row summary joins the time, the repeat mode and the action with middle dots.
        waitFor("21:30 · ${str(R.string.schedule_custom)} · ${str(R.string.schedule_turn_off)}")
        waitFor("Strip A1B2C3 · Outlet 2")
        assertEquals(1, calls("POST", "/mobile/devices/.+/schedules"))
        tapSwitchBeside("Strip A1B2C3 · Outlet 2")
        // The switch turns the schedule off, and the test expects its "Next:" line to disappear.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Next:", substring = true).fetchSemanticsNodes().isEmpty() }
        assertEquals(1, calls("POST", "/mobile/schedules/.+/toggle"))
        tapIcon(str(R.string.delete))
        // The confirmation is the clickable node carrying the delete text, not the icon tapped
        // just before.
        compose.onAllNodes(hasText(str(R.string.delete)) and hasClickAction()).onFirst().performClick()
        waitFor(str(R.string.schedule_empty))
        assertEquals(1, calls("DELETE", "/mobile/schedules/.+"))
    }

    @Test fun scenesCreateRunEditFavouriteDuplicateScheduleDelete() {
        val uuid = signedInWithStrip()
        // The scenes tab is reached by its literal Arabic label.
        tap("المشاهد")
        tapIcon(str(R.string.create))
        type(str(R.string.field_name), "Evening")
        tapLast("Strip A1B2C3")
        tapLast(str(R.string.outlet_n, 1))
        tap(str(R.string.save))
        waitFor("Evening")
        tapIcon("Evening")
        // Tapping the scene's icon runs it. The result line expects one of one completed, and the
        // backend must show outlet 1 on.
        waitFor("completed · 1/1")
        assertEquals("on", backend.device(uuid)!!.getJSONArray("outlets").getJSONObject(0).getString("state"))
        tap("Evening")
        type(str(R.string.field_name), "Night")
        tap(str(R.string.schedule_turn_off))
        tap(str(R.string.save))
        // Waits for the scene PATCH so the new title is checked only after the save round trip.
        compose.waitUntil(10_000) { calls("PATCH", "/mobile/scenes/.+") == 1 }
        waitFor("Night")
        // These two icon taps are checked below, by the favorite POST count and by the "Night (2)"
        // copy.
        tapIcon("مفضلة")
        tapIcon("نسخ")
        waitFor("Night (2)")
        assertEquals(1, calls("POST", "/mobile/scenes/.+/favorite"))
        tapIcon(str(R.string.schedule_add))
        // The scene list behind the sheet also shows Night, so the sheet's copy, the last one, is
        // toggled.
        tapSwitchBeside("Night", useLast = true)
        type(str(R.string.schedule_time), "06:45")
        tap(str(R.string.schedule_weekdays))
        tap(str(R.string.save))
        waitFor("06:45 · ${str(R.string.schedule_weekdays)}")
        tapIcon(str(R.string.schedule_add))
        // Opening the sheet again and toggling the scene off before saving removes its schedule,
        // which is awaited as exactly one DELETE.
        tapSwitchBeside("Night", useLast = true)
        tap(str(R.string.save))
        compose.waitUntil(10_000) { calls("DELETE", "/mobile/scenes/.+/schedule") == 1 }
        tapIcon(str(R.string.delete))
        // onAllNodesWithText matches exact text here, so "Night (2)" does not count as Night and
        // must still be shown after the delete.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Night").fetchSemanticsNodes().isEmpty() }
        waitFor("Night (2)")
    }

    /**
     * NARROW lets the budget dialog's text field settle so Compose can go idle.
     */
    @Config(qualifiers = NARROW)
    @Test fun energyRangesTotalsOverviewAndBudget() {
        val uuid = signedInWithStrip()
        // Both samples fall outside today, so the today range expects 0.00 and the seven-day range
        // expects 24.00.
        backend.addSample(uuid, 1000.0, Instant.now().minus(3, ChronoUnit.DAYS))
        backend.addSample(uuid, 0.0, Instant.now().minus(2, ChronoUnit.DAYS))
        tap(str(R.string.energy_short))
        waitFor("ميزانية الكهرباء")
        waitFor("0.00")
        tap(str(R.string.range_7d))
        waitFor("24.00")
        tap("ضبط")
        type("الحد الشهري", "500")
        tap("حفظ")
        waitFor("/ 500.00 EGP")
    }

    @Test fun outagesByWindowWithStatsAndKinds() {
        val uuid = signedInWithStrip()
        // A 90-minute outage three hours ago and a 30-minute one ten days ago. The default window
        // expects their 120-minute total as 2 hours 0 minutes.
        backend.addOutage(uuid, Instant.now().minus(3, ChronoUnit.HOURS), 90)
        backend.addOutage(uuid, Instant.now().minus(10, ChronoUnit.DAYS), 30)
        tap("الانقطاعات")
        waitFor("2 ساعة 0 د")
        waitFor("انقطاع كهرباء محتمل بالموقع")
        // tapLast picks the last copy of the window label. After that only the 90-minute outage
        // remains, and its duration is expected in exactly three nodes.
        tapLast("اليوم")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("2 ساعة 0 د").fetchSemanticsNodes().isEmpty() }
        waitFor("1 ساعة 30 د")
        assertEquals(3, compose.onAllNodesWithText("1 ساعة 30 د").fetchSemanticsNodes().size)
    }
}
