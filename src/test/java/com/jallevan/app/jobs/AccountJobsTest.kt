/*
 * Drives account-side flows through the UI: the notification list, push messages and tokens,
 * preferences and language, tariff and password, support tickets and paid plans. Results are
 * checked both on screen and by calling Api directly on an IO thread, so each change is confirmed
 * on the server. opened() pulls the view intent the app started from Robolectric's record of
 * started activities.
 */
package com.jallevan.app.jobs

import android.app.NotificationManager
import android.content.Intent
import android.view.View
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.messaging.withIssuedToken
import com.jallevan.app.R
import com.jallevan.app.data.Api
import com.jallevan.app.data.Lang
import com.jallevan.app.data.me
import com.jallevan.app.data.notifications
import com.jallevan.app.data.payments
import com.jallevan.app.push.KssFirebaseService
import com.jallevan.app.ui.screens.NotificationPref
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(qualifiers = "w400dp-h1000dp")
class AccountJobsTest : JobTest() {
    private fun <T> api(call: suspend () -> T): T = runBlocking(Dispatchers.IO) { call() }
    /**
     * Drains started activities until one with ACTION_VIEW turns up; if none remains, the sequence
     * ends at null and first throws NoSuchElementException.
     */
    private fun opened(): Intent = generateSequence { shadowOf(app).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
    /**
     * i counts from 0 among the nodes with that text; the node is scrolled into view before the
     * click, and then the UI settles.
     */
    private fun tapNth(text: String, i: Int) = compose.onAllNodesWithText(text)[i].apply { performScrollTo() }.performClick().also { compose.waitForIdle() }
    private fun saved(path: String) = backend.requests.any { it.path.endsWith(path) }

    @Test fun notificationsOpenMarkAllDeleteClear() {
        launchSignedIn()
        backend.notify(phone, "Power back", "Strip online", "https://example.com/n/1")
        backend.notify(phone, "Outage", "Strip offline")
        backend.notify(phone, "Report", "Monthly report")
        // The first clickable node on the shell opens the notification list.
        compose.onAllNodes(hasClickAction()).onFirst().performClick()
        waitFor("Monthly report")
        tap("Power back")
        assertEquals("https://example.com/n/1", opened().dataString)
        // Opening an item starts its link and also marks it read on the server.
        compose.waitUntil(5000) { api { Api.notifications() }.first.single { it.title == "Power back" }.read }
        tap(str(R.string.mark_all_read))
        compose.waitUntil(5000) { compose.onAllNodes(hasText(str(R.string.mark_all_read))).fetchSemanticsNodes().isEmpty() }
        assertTrue(api { Api.notifications() }.first.all { it.read })
        compose.onAllNodesWithContentDescription(str(R.string.delete)).onFirst().performClick()
        // Deleting one on screen leaves two on the server.
        compose.waitUntil(5000) { api { Api.notifications() }.first.size == 2 }
        // One deleted elsewhere meanwhile: its delete fails, and it stays listed.
        api { Api.deleteNotification(api { Api.notifications() }.first.first().id) }
        compose.onAllNodesWithContentDescription(str(R.string.delete)).onFirst().performClick()
        // Three DELETEs in all: the earlier on-screen one, the direct one, and the one just
        // tapped, which fails because that item is already gone.
        compose.waitUntil(5000) { backend.requests.count { it.method == "DELETE" } == 3 }
        Thread.sleep(300) // the app reads the server's answer
        compose.waitForIdle()
        // After the failed delete, the screen still lists two items, though the server holds one.
        assertEquals(2, compose.onAllNodesWithContentDescription(str(R.string.delete)).fetchSemanticsNodes().size)
        tap(str(R.string.notifications_clear_all))
        waitFor(str(R.string.no_notifications))
        assertEquals(0, api { Api.notifications() }.first.size)
    }

    @Test fun tappedPushOpensTheAppAndItsLink() {
        backend.addUser(phone, password)
        // A data-only message with a title and a link is handed to the service, which must post
        // exactly one notification; sending its content intent starts the activity that launch
        // then opens.
        Robolectric.setupService(KssFirebaseService::class.java).onMessageReceived(
            RemoteMessage.Builder("s@fcm.googleapis.com").setData(mapOf("title" to "Power back", "link" to "https://example.com/o/1")).build())
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single().contentIntent.send()
        launch(shadowOf(app).nextStartedActivity)
        assertEquals("https://example.com/o/1", opened().dataString)
        // The link opens even though nobody is signed in, and the sign-in screen remains.
        waitFor(str(R.string.login_button))
    }

    @Test fun newTokenIsRegisteredWhenSignedIn() {
        launchSignedIn()
        // withIssuedToken makes the messaging library already hold token-1, and the backend must
        // map that token to the signed-in phone.
        withIssuedToken(app, "token-1") {
            Robolectric.setupService(KssFirebaseService::class.java).onNewToken("token-1")
            compose.waitUntil(5000) { backend.pushTokens["token-1"] == phone }
        }
    }

    @Test fun accountSavesPreferencesAndLanguage() {
        launchSignedIn()
        tap(str(R.string.nav_account))
        waitFor(phone)
        waitFor(NotificationPref.DeviceOffline.label)
        // Clicks the first clickable node that shares a parent with the offline label, so its
        // switch turns device_offline off on the server.
        compose.onAllNodes(hasClickAction() and hasAnySibling(hasText(NotificationPref.DeviceOffline.label))).onFirst().apply { performScrollTo() }.performClick()
        compose.waitUntil(5000) { api { Api.notificationPreferences() }["device_offline"] == false }
        tap(str(R.string.language_title))
        tap(str(R.string.lang_arabic))
        compose.waitUntil(5000) { api { Api.me() }.locale == "ar" }
        assertEquals("ar", Lang.code)
        scenario!!.onActivity {
            // Arabic must reach the activity's configuration and turn the window's layout right to
            // left.
            assertEquals("ar", it.resources.configuration.locales[0].language)
            assertEquals(View.LAYOUT_DIRECTION_RTL, it.window.decorView.layoutDirection)
        }
    }

    @Config(qualifiers = NARROW)
    @Test fun tariffIsSavedAndPasswordChangeRefusesBadInput() {
        launchSignedIn()
        // A matcher kept for later: each assertion looks the node up again, so it follows
        // whichever dialog is open.
        val save = compose.onNode(hasText(str(R.string.save)) and hasClickAction() and hasAnyAncestor(isDialog()))
        tap(str(R.string.nav_account))
        tap(str(R.string.tariff_title))
        type(str(R.string.tariff_field, "EGP"), "1.25")
        tap(str(R.string.save))
        waitFor("1.25 EGP/kWh")
        // 1.25 is stored in minor units: 1.25 × 100 = 125.
        assertEquals(125, api { Api.me() }.tariffPerKwhMinor)
        // On a phone set to Arabic the saved tariff reopens in digits that Save accepts as they stand.
        Locale.setDefault(Locale("ar", "EG"))
        tap(str(R.string.tariff_title))
        // Save stays enabled for the reopened value under the Arabic default locale.
        save.assertIsEnabled()
        tap(str(R.string.close))
        tap(str(R.string.change_password))
        save.assertIsNotEnabled()
        type(str(R.string.current_password), "wrong-one")
        type(str(R.string.new_password), "newsecret1")
        type(str(R.string.field_password_confirm), "newsecret2")
        // Still disabled while the confirmation differs from the new password.
        save.assertIsNotEnabled()
        type(str(R.string.field_password_confirm), "newsecret1")
        tap(str(R.string.save))
        waitFor("The current password is incorrect.")
        type(str(R.string.current_password), password)
        tap(str(R.string.save))
        waitFor(str(R.string.password_changed))
        // Throws unless the new password was stored.
        api { Api.login(phone, "newsecret1") }
    }

    @Test fun supportTicketNewOpenAndReply() {
        launchSignedIn()
        backend.addDevice(phone, "a1b2c3")
        tap(str(R.string.nav_account))
        tap(str(R.string.support_title))
        waitFor(str(R.string.tickets_empty))
        tap(str(R.string.ticket_new))
        tap(str(R.string.cat_offline))
        type(str(R.string.ticket_subject), "Strip dropped")
        type(str(R.string.ticket_message), "It went offline")
        // The device added as a1b2c3 is offered under this label, in upper case.
        tap("Strip A1B2C3")
        tap(str(R.string.ticket_send))
        // Excludes editable fields, so only the ticket as listed counts, not the subject still in
        // its input.
        compose.waitUntil(5000) { compose.onAllNodes(hasText("Strip dropped") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        tap("Strip dropped")
        waitFor("It went offline")
        type(str(R.string.reply_field), "Still down")
        tap(str(R.string.ticket_send))
        compose.waitUntil(5000) { compose.onAllNodes(hasText("Still down") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // A reply the server refuses (the session was ended there) keeps the typed text.
        api { Api.request("/auth/logout", "POST") }
        type(str(R.string.reply_field), "Once more")
        val sent = backend.requests.size
        tap(str(R.string.ticket_send))
        // Waits for a GET after the send before checking that the field still holds the text.
        compose.waitUntil(5000) { backend.requests.drop(sent).any { it.method == "GET" } }
        compose.waitForIdle()
        assertTrue(compose.onAllNodes(hasSetTextAction() and hasText("Once more")).fetchSemanticsNodes().isNotEmpty())
    }

    @Config(qualifiers = NARROW)
    @Test fun subscriptionCheckoutsStayUnpaid() {
        launchSignedIn()
        tap(str(R.string.nav_account))
        // Tapping the current plan, Free, opens the plans screen.
        tap("Free")
        waitFor(str(R.string.status_trial))
        waitFor(str(R.string.current_plan))
        tap(str(R.string.monthly))
        waitFor("49.00 EGP " + str(R.string.per_month))
        // Index 1 taps the second Subscribe button on the screen.
        tapNth(str(R.string.subscribe), 1)
        tap(str(R.string.pay_visa))
        waitFor(str(R.string.visa_pending_body))
        // The card option opens a link whose path contains /pay/.
        assertTrue(opened().dataString!!.contains("/pay/"))
        tap(str(R.string.close))
        tapNth(str(R.string.subscribe), 1)
        tap(str(R.string.pay_fawry))
        waitFor(str(R.string.fawry_code_body))
        waitFor(str(R.string.fawry_expires, ""))
        tap(str(R.string.check_payment_status))
        compose.waitUntil(5000) { saved("/refresh") }
        // Scrolls until the refreshed status, pending, is on screen.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("pending"))
        tapNth(str(R.string.subscribe), 1)
        tap(str(R.string.pay_wallet))
        type(str(R.string.wallet_number_field), "01000000001")
        tap(str(R.string.pay_now))
        waitFor(str(R.string.wallet_pending_body))
        // All three payment options leave a payment in pending status.
        assertEquals(listOf("pending", "pending", "pending"), api { Api.payments() }.map { it.status })
    }
}
