/*
 * Drives whole sign-in, registration, password reset, sign-out and update-prompt flows through the
 * UI, with the backend recording every request for later checks. UpdateCheck keeps its prompt in
 * process-wide state, so each test dismisses it afterward. relaunchFresh resets both the
 * per-process flag and the stored time stamp, so the next launch asks the server again.
 */
package com.jallevan.app.jobs

import android.content.Context
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import com.jallevan.app.R
import com.jallevan.app.data.Diag
import com.jallevan.app.data.Session
import com.jallevan.app.data.UpdateCheck
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/**
 * A 400 by 1000 dp screen for every test in this class.
 */
@Config(qualifiers = "w400dp-h1000dp")
class AccessJobsTest : JobTest() {
    /**
     * Clears any update prompt so it does not carry over into the next test.
     */
    @After fun noPromptLeft() = UpdateCheck.dismiss()

    private fun gone(text: String) = compose.onAllNodesWithText(text).assertCountEquals(0)

    /**
     * Requests whose path ends with the given suffix, in the order the backend received them.
     */
    private fun calls(path: String) = backend.requests.filter { it.path.endsWith(path) }

    // UpdateCheck asks once a process and every 6 h: a fresh start as the next run of the app.
    private fun relaunchFresh() {
        // Null before the first launch; otherwise the running activity is closed before the reset
        // and the relaunch.
        scenario?.close()
        UpdateCheck::class.java.getDeclaredField("checkedThisRun").apply { isAccessible = true }.setBoolean(null, false)
        app.getSharedPreferences("kss", Context.MODE_PRIVATE).edit().remove("update_checked_at").commit()
        launch()
    }

    private fun register(phone: String) {
        launch()
        tap(str(R.string.create_account))
        type(str(R.string.field_name), "Nour")
        type(str(R.string.field_phone), phone)
        type(str(R.string.field_password), password)
        type(str(R.string.field_password_confirm), password)
        tap(str(R.string.register_button))
    }

    @Test fun startShowsSignInThenSignInOpensTheShell() {
        backend.addUser(phone, password)
        launch()
        type(str(R.string.field_identifier), phone)
        type(str(R.string.field_password), password)
        tap(str(R.string.login_button))
        waitFor(str(R.string.nav_devices))
        assertTrue(Session.signedIn)
        assertEquals(phone, Session.rememberedPhone)
    }

    @Test fun rememberedSessionOpensTheShellAndBackClosesAnOverlay() {
        launchSignedIn()
        tap(str(R.string.nav_account))
        tap(str(R.string.support_title))
        gone(str(R.string.nav_schedules))
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor(str(R.string.nav_schedules))
        scenario!!.onActivity { assertFalse(it.isFinishing) }
    }

    /**
     * The second launch must fetch app-config too, so waiting for two such calls before checking
     * the prompt's absence keeps that check from passing before the answer arrives.
     */
    @Test fun newerBuildIsOfferedAndLaterIsRemembered() {
        backend.latestAndroidCode = 5
        backend.latestAndroidName = "2.5"
        relaunchFresh()
        waitFor(str(R.string.update_version_fmt, "2.5"))
        tap(str(R.string.update_later))
        gone(str(R.string.update_title))
        waitFor(str(R.string.welcome_back))
        relaunchFresh()
        compose.waitUntil(10_000) { calls("/app-config").size == 2 }
        Thread.sleep(500) // the answer is read off the main thread
        compose.waitForIdle()
        gone(str(R.string.update_title))
    }

    /**
     * Signed in first, so the forced prompt appears over the shell, and it offers no Later choice.
     */
    @Test fun belowTheMinimumTheUpdateIsForcedOverTheShell() {
        launchSignedIn()
        backend.latestAndroidCode = 5
        backend.minimumAndroidCode = 5
        relaunchFresh()
        waitFor(str(R.string.update_required))
        waitFor(str(R.string.nav_devices))
        gone(str(R.string.update_later))
    }

    /**
     * Each posted line pairs the install id with its text; lines posted before sign-in carry no
     * bearer, those after carry the session token, and two launches log app start at least twice.
     */
    @Test fun loggedLinesArePostedWithTheInstallIdSignedInOrNot() {
        launch()
        compose.waitUntil(10_000) { backend.diagLines.any { it.second.endsWith("diag init install=${Diag.installId}") } }
        assertTrue(backend.diagLines.all { it.first == Diag.installId })
        assertNull(calls("diagnostics").first().bearer)
        scenario!!.close()
        launchSignedIn()
        compose.waitUntil(10_000) { calls("diagnostics").any { it.bearer == Session.token } }
        assertTrue(backend.diagLines.count { "app start" in it.second } >= 2)
    }

    @Test fun signInRefusesEmptyFieldsAndShowsTheServersMessage() {
        backend.addUser(phone, password)
        launch()
        type(str(R.string.field_identifier), phone)
        // With only the phone typed, the button is disabled, and tapping it sends no login
        // request.
        compose.onNodeWithText(str(R.string.login_button)).assertIsNotEnabled()
        tap(str(R.string.login_button))
        assertTrue(calls("/auth/login").isEmpty())
        type(str(R.string.field_password), "wrong-pass")
        tap(str(R.string.login_button))
        waitFor("The phone number or password is incorrect.")
        assertFalse(Session.signedIn)
    }

    @Test fun registerShowsTheWelcomeAndSetUpOpensAddStrip() {
        // The welcome text comes from the new account's plan, here Free, with 14 and 2 filled into
        // its formats.
        register("0100000002")
        waitFor(str(R.string.welcome_plan_fmt, "Free"))
        waitFor(str(R.string.welcome_subtitle, 14))
        waitFor(str(R.string.welcome_features, 2))
        tap(str(R.string.welcome_cta_add))
        waitFor(str(R.string.add_title))
        assertEquals("Nour", Session.userName)
        assertEquals(1, calls("/auth/register").size)
    }

    @Test fun welcomeLaterOpensTheHomeTab() {
        register("0100000003")
        tap(str(R.string.welcome_cta_explore))
        waitFor(str(R.string.nav_devices))
        waitFor("Nour")
    }

    @Test fun forgotPasswordResetsItAndReturnsToSignIn() {
        backend.addUser(phone, password)
        launch()
        tap(str(R.string.forgot_password))
        type(str(R.string.field_phone), phone)
        tap(str(R.string.send_code))
        waitFor(str(R.string.otp_title))
        // Picks a code that differs from the issued one, so this first try always fails: if the
        // issued code is 000000, then 111111 is typed, else 000000.
        type(str(R.string.otp_field), if (backend.lastResetCode == "000000") "111111" else "000000")
        tap(str(R.string.verify))
        waitFor("The code is wrong or has expired.")
        type(str(R.string.otp_field), backend.lastResetCode!!)
        tap(str(R.string.verify))
        type(str(R.string.new_password), "newpass99")
        type(str(R.string.field_password_confirm), "newpass99")
        tap(str(R.string.reset_button))
        waitFor(str(R.string.welcome_back))
        // Nothing is typed here, so signing in succeeds only if the form comes back filled after
        // the reset.
        tap(str(R.string.login_button))
        waitFor(str(R.string.nav_devices))
    }

    @Test fun signOutAfterConfirmLogsOutAtTheServer() {
        launchSignedIn()
        val token = Session.token
        tap(str(R.string.nav_account))
        waitFor(str(R.string.logout))
        compose.onRoot().performTouchInput { swipeUp() } // the button's last place lies under the bottom bar
        tap(str(R.string.logout))
        // The first tap opens a confirm dialog that also holds a logout button; this picks the
        // clickable one inside the dialog.
        compose.onNode(hasText(str(R.string.logout)) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        waitFor(str(R.string.welcome_back))
        // The server logout carries the token held before sign-out, and the stored token is empty
        // afterward.
        assertEquals(token, calls("/auth/logout").single().bearer)
        assertFalse(Session.signedIn)
        assertEquals("", app.getSharedPreferences("kss", Context.MODE_PRIVATE).getString("token", ""))
    }
}
