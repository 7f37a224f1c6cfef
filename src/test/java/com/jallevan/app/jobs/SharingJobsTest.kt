/*
 * Drives device sharing between two accounts on the stub backend: the owner sends and revokes a
 * share, server errors appear on a refused send, and the guest accepts one invitation and declines
 * another. ownerAndGuest seeds both users and the owner's strip without logging in, and signIn
 * logs in as either phone before launch. Some tests create shares through the app's Api before
 * launch, so the screens start with them. calls counts recorded requests by method and by a regex
 * matched against the whole path.
 */
package com.jallevan.app.jobs

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.jallevan.app.R
import com.jallevan.app.data.Api
import com.jallevan.app.data.Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "w400dp-h1000dp")
class SharingJobsTest : JobTest() {
    private val guest = "0100000002"

    /** The owner's strip and a guest account; returns the strip's uuid. */
    private fun ownerAndGuest(): String {
        backend.addUser(phone, password, "Owner")
        backend.addUser(guest, password, "Guest")
        Session.init(app)
        // The session is initialised but nobody is logged in; each test picks the account
        // afterwards.
        return backend.addDevice(phone, "A1B2C3D")
    }

    private fun signIn(who: String) {
        runBlocking(Dispatchers.IO) { Api.login(who, password) }
        launch()
    }

    /** The [i]th checkbox of the share form: 0 the whole strip, then the outlets by number. */
    private fun tick(i: Int) {
        // Checkboxes are the toggleable nodes with the checkbox role, counted in tree order; the
        // index throws if fewer than i + 1 exist.
        compose.onAllNodes(isToggleable() and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox))[i].performClick()
        compose.waitForIdle()
    }

    private fun calls(method: String, path: String) = backend.requests.count { it.method == method && Regex(path).matches(it.path) }

    @Test fun shareChosenOutletsThenRevoke() {
        ownerAndGuest()
        signIn(phone)
        tap("Strip A1B2C3D")
        tap(str(R.string.share_device))
        type(str(R.string.share_phone_label), guest)
        // Ticks index 0 and index 2, then a one-week duration. The sent share is expected to list
        // outlet 2 in its scope and show the guest's name.
        tick(0)
        tick(2)
        tap(str(R.string.share_duration_week))
        tap(str(R.string.share_send))
        waitFor(str(R.string.share_sent))
        waitFor(str(R.string.share_status_pending))
        waitFor(str(R.string.share_scope_outlets_fmt, "2"))
        waitFor("Guest")
        assertEquals(1, calls("POST", "/mobile/devices/.+/shares"))
        tap(str(R.string.share_revoke))
        waitFor(str(R.string.share_status_revoked))
        assertEquals(1, calls("DELETE", "/mobile/devices/.+/shares/.+"))
        // After revoking, no revoke button may remain.
        compose.onAllNodesWithText(str(R.string.share_revoke)).assertCountEquals(0)
    }

    @Test fun shareToUnknownOrAlreadySharedPhoneShowsServerMessage() {
        val uuid = ownerAndGuest()
        // A share to the guest already exists before launch, so the second send below is refused.
        runBlocking(Dispatchers.IO) { Api.login(phone, password); Api.createShare(uuid, guest, null, null) }
        launch()
        tap("Strip A1B2C3D")
        tap(str(R.string.share_device))
        type(str(R.string.share_phone_label), "0100000099")
        tap(str(R.string.share_send))
        // The unknown number is refused with the server's own message.
        waitFor("No account uses this phone number.")
        type(str(R.string.share_phone_label), guest)
        tap(str(R.string.share_send))
        waitFor("already shared with that phone number")
        // Neither refusal adds a share: no sent notice appears, and only the earlier share is
        // pending.
        compose.onAllNodesWithText(str(R.string.share_sent)).assertCountEquals(0)
        compose.onAllNodesWithText(str(R.string.share_status_pending)).assertCountEquals(1)
    }

    @Test fun sharedWithMeAcceptOneDeclineOther() {
        val first = ownerAndGuest()
        val second = backend.addDevice(phone, "B2C3D4E")
        runBlocking(Dispatchers.IO) {
            Api.login(phone, password)
            Api.createShare(first, guest, null, null)
            // The second share passes an outlet list and 24 where the first passes nulls.
            Api.createShare(second, guest, listOf(1), 24)
        }
        signIn(guest)
        tap(str(R.string.nav_account))
        tap(str(R.string.shares_title))
        waitFor(str(R.string.share_pending_invites))
        waitFor("Strip B2C3D4E")
        waitFor(str(R.string.share_from_fmt, "Owner"))
        // Accept is tapped on the first invitation listed, then decline on the one left, and the
        // declined B2C3D4E must leave the list.
        tap(str(R.string.share_accept))
        waitFor(str(R.string.share_status_accepted))
        tap(str(R.string.share_decline))
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Strip B2C3D4E").fetchSemanticsNodes().isEmpty() }
        assertEquals(1, calls("POST", "/mobile/shares/.+/accept"))
        assertEquals(1, calls("POST", "/mobile/shares/.+/decline"))
        // Backs out of the shares screen before switching tabs.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        tap(str(R.string.nav_devices))
        waitFor("Strip A1B2C3D")
        // Only the accepted strip may appear among the guest's devices.
        compose.onAllNodesWithText("Strip B2C3D4E").assertCountEquals(0)
    }
}
