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

    @Test fun messageIsAlertCarryingItsLinkAndUntitledIsDropped() {
        service.onMessageReceived(message("title" to "Power back", "body" to "Strip online", "link" to "https://example.com/o/1"))
        service.onMessageReceived(message("body" to "no title"))
        val n = shadowOf(nm).allNotifications.single()
        assertEquals(CHANNEL_ALERTS to "Power back", n.channelId to n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("https://example.com/o/1", shadowOf(n.contentIntent).savedIntent.getStringExtra("link"))
    }

    @Test fun newTokenIsCached() {
        service.onNewToken("token-1")
        assertEquals("token-1", service.getSharedPreferences("kss", MODE_PRIVATE).getString("fcm_token", null))
    }
}
