package com.jallevan.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.jallevan.app.data.Diag
import com.jallevan.app.data.Lang
import com.jallevan.app.data.Session
import com.jallevan.app.data.UpdateCheck
import com.jallevan.app.push.Push
import com.jallevan.app.ui.AppRoot
import com.jallevan.app.ui.KssTheme
import java.util.Locale

class MainActivity : ComponentActivity() {

    // Apply the user's chosen language as THIS Activity's locale (per-app,
    // not whole device). No override means "Auto" → system locale.
    override fun attachBaseContext(newBase: Context) {
        // Lang.code is read on the next line and attachBaseContext runs before onCreate, so Lang
        // must be initialised here too.
        Lang.init(newBase)
        val code = Lang.code
        if (code.isNullOrBlank()) {
            super.attachBaseContext(newBase)
        } else {
            val config = newBase.resources.configuration
            config.setLocale(Locale(code))
            super.attachBaseContext(newBase.createConfigurationContext(config))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()  // draw edge-to-edge
        Session.init(this)
        Lang.init(this)
        Diag.init(this)
        UpdateCheck.init(this)
        Push.createChannel(this)
        Push.sync(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Notification permission is requested at runtime only from API 33.
            requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 7)
        }
        Diag.log("app start sdk=${Build.VERSION.SDK_INT} model=${Build.MODEL}")
        captureHandoff(intent)
        setContent { KssTheme { AppRoot() } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        captureHandoff(intent)
    }

    // Handles an intent: an http(s) "link" extra is opened in the browser, and a
    // claim token (kss://provision?t=…) is stored and handed to the session.
    private fun captureHandoff(i: Intent?) {
        i?.getStringExtra("link")?.takeIf { it.startsWith("http") }?.let {
            // startActivity throws if no app can handle the URI; that failure is ignored.
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
            // Dropped so a later pass over this same Intent does not open the browser again.
            i.removeExtra("link")
        }
        val t = i?.data?.takeIf { it.scheme == "kss" && it.host == "provision" }
            ?.getQueryParameter("t") ?: return
        // Persisted so the token survives a process kill.
        getSharedPreferences("prov", MODE_PRIVATE).edit().putString("handoff", t).apply()
        Session.pendingHandoff = t
        // Only the length is logged, never the token itself.
        Diag.log("handoff captured len=${t.length}")
    }
}
