/*
 * Checks KssFirebaseService under Robolectric: titled data messages become notifications on
 * CHANNEL_ALERTS, tapping one starts an activity carrying that message's link, and a new token is
 * kept in the "kss" preferences.
 */
package com.jallevan.app.push

import android.app.Notification
import android.app.NotificationManager
import android.content.Context.MODE_PRIVATE
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KssFirebaseServiceTest {
    private val service = Robolectric.setupService(KssFirebaseService::class.java)
    private val nm = service.getSystemService(NotificationManager::class.java)

    private fun message(vararg data: Pair<String, String>) =
        RemoteMessage.Builder("sender@fcm.googleapis.com").setData(mapOf(*data)).build()

    @Test fun eachAlertOpensItsOwnLinkAndUntitledIsDropped() {
        service.onMessageReceived(message("title" to "Power back", "body" to "Strip online", "link" to "https://example.com/o/1"))
        Thread.sleep(2) // the notification id is taken from the clock's milliseconds
        service.onMessageReceived(message("title" to "Weekly report", "link" to "https://example.com/r/2"))
        // This message has no title, so the count of two below expects it to post nothing.
        service.onMessageReceived(message("body" to "no title"))
        assertEquals(2, shadowOf(nm).allNotifications.size)
        val n = shadowOf(nm).allNotifications.single { it.extras.getString(Notification.EXTRA_TITLE) == "Power back" }
        assertEquals(CHANNEL_ALERTS, n.channelId)
        // Sending the content PendingIntent lets Robolectric record the started activity, whose
        // "link" extra must be this notification's own.
        n.contentIntent.send()
        assertEquals("https://example.com/o/1", shadowOf(service.application).nextStartedActivity.getStringExtra("link"))
    }

    @Test fun newTokenIsCached() {
        service.onNewToken("token-1")
        assertEquals("token-1", service.getSharedPreferences("kss", MODE_PRIVATE).getString("fcm_token", null))
    }
}
