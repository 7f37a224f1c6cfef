/*
 * Keeps the device's messaging token stored and registered with the backend, and creates the alert
 * channel that KssFirebaseService posts to. sync saves the token under "fcm_token" in the "kss"
 * preferences first, and registers it only when Session is signed in.
 */
package com.jallevan.app.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import com.jallevan.app.data.Api
import com.jallevan.app.data.Session
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

object Push {
    /**
     * SupervisorJob keeps one failed sync coroutine from cancelling the scope and blocking later
     * launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Create the high-importance alerts channel. */
    fun createChannel(context: Context) {
        context.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL_ALERTS, "تنبيهات المشترك", NotificationManager.IMPORTANCE_HIGH)
                .apply { description = "انقطاع وعودة الكهرباء وتنبيهات الجهاز" }
        )
    }

    /** Ensure we have the FCM token and, if signed in, register it with the backend. */
    fun sync(context: Context) {
        scope.launch {
            // A failed or null token fetch ends the coroutine before anything is stored.
            val token = runCatching { FirebaseMessaging.getInstance().token.await() }.getOrNull() ?: return@launch
            context.getSharedPreferences("kss", Context.MODE_PRIVATE).edit().putString("fcm_token", token).apply()
            if (!Session.signedIn) return@launch
            // Registration errors are dropped; a later sync or new token retries.
            runCatching { Api.registerPushToken(token) }
        }
    }
}
