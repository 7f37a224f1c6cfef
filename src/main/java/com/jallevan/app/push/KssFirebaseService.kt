package com.jallevan.app.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.jallevan.app.MainActivity
import com.jallevan.app.R
import com.jallevan.app.data.Session

/**
 * Channel id shared by the notification builder and Push.createChannel; changing it here moves
 * alerts to a new channel.
 */
const val CHANNEL_ALERTS = "kss_alerts"

class KssFirebaseService : FirebaseMessagingService() {

    // FCM issued a new token — store it; sync() re-registers when we have a session.
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        getSharedPreferences("kss", Context.MODE_PRIVATE).edit().putString("fcm_token", token).apply()
        // Signed-out users only get the token cached; registration waits for a later sync with a
        // session.
        if (Session.signedIn) Push.sync(this)
    }

    // Shows an incoming message as an alert notification; only http(s) links are passed on.
    override fun onMessageReceived(msg: RemoteMessage) {
        super.onMessageReceived(msg)
        // A message with no title in either the notification or the data payload is dropped
        // without showing anything.
        val title = msg.notification?.title ?: msg.data["title"] ?: return
        val body = msg.notification?.body ?: msg.data["body"] ?: ""
        // The channel must exist before notify on Android 8+; repeating the call for an existing
        // id does not create a duplicate.
        Push.createChannel(this)
        val intent = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        msg.data["link"]?.takeIf { it.startsWith("http") }?.let { intent.putExtra("link", it) }
        // Id cycles through 0..99999, so 1234567890 ms gives 67890; separate ids keep earlier
        // alerts, and their tap actions (the id is the request code), from being replaced.
        val id = (System.currentTimeMillis() % 100000).toInt()
        val pi = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = NotificationCompat.Builder(this, CHANNEL_ALERTS)
            .setSmallIcon(R.mipmap.ic_launcher_monochrome).setContentTitle(title).setContentText(body)
            .setAutoCancel(true).setContentIntent(pi).setPriority(NotificationCompat.PRIORITY_HIGH).build()
        getSystemService(NotificationManager::class.java)!!.notify(id, n)
    }
}
