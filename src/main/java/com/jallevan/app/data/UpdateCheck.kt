package com.jallevan.app.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Silent in-app update check via Api.appConfig.
 *  The backend returns a latest versionCode and a minCode floor, and the app
 *  compares them to its *own* installed versionCode (read locally, never
 *  trusted from the server).
 *
 *  Throttled to once per ~6h via a SharedPreferences timestamp, and at most one request
 *  per process-run. Fully offline-tolerant: a failed fetch just leaves no
 *  update pending. */
object UpdateCheck {
    private const val CHECK_INTERVAL_MS = 1000L * 60 * 60 * 6
    // Once the user dismisses a given latestCode, don't nag again for this window.
    private const val DISMISS_WINDOW_MS = 1000L * 60 * 60 * 24

    private var prefs: SharedPreferences? = null
    private var checkedThisRun = false

    /** Null if nothing pending. */
    var pending by mutableStateOf<AppUpdate?>(null)
        private set

    /** True when the installed versionCode is below minCode. */
    var forced by mutableStateOf(false)
        private set

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("kss", Context.MODE_PRIVATE)
    }

    suspend fun check(context: Context) {
        if (checkedThisRun) return
        // Set before the prefs and network steps, so a missing init or failed fetch still uses up
        // this run's only attempt.
        checkedThisRun = true
        val p = prefs ?: return
        val last = p.getLong("update_checked_at", 0L)
        if (System.currentTimeMillis() - last < CHECK_INTERVAL_MS) return
        // Stamped before the fetch, so a failed request still waits the full 6h (21,600,000 ms)
        // before retrying.
        p.edit().putLong("update_checked_at", System.currentTimeMillis()).apply()

        val update = runCatching { Api.appConfig() }.getOrNull() ?: return
        val current = installedVersionCode(context)
        // An equal or older latestCode leaves pending unchanged.
        if (update.latestCode <= current) return

        forced = update.minCode > current
        // A forced update skips the dismissal window and shows even if just dismissed.
        if (!forced) {
            val dismissedCode = p.getInt("update_dismissed_code", 0)
            val dismissedAt = p.getLong("update_dismissed_at", 0L)
            // Suppression holds only for the same latestCode within 24h; a newer code shows at
            // once.
            if (dismissedCode == update.latestCode &&
                System.currentTimeMillis() - dismissedAt < DISMISS_WINDOW_MS
            ) return
        }
        pending = update
        Diag.log("update available: ${update.latestName} (code ${update.latestCode}) forced=$forced")
    }

    fun dismiss() {
        // With nothing pending, no dismissal is recorded.
        pending?.let {
            prefs?.edit()
                ?.putInt("update_dismissed_code", it.latestCode)
                ?.putLong("update_dismissed_at", System.currentTimeMillis())
                ?.apply()
        }
        pending = null
    }

    @Suppress("DEPRECATION")
    private fun installedVersionCode(context: Context): Int = runCatching {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode's low 32 bits are versionCode. Any failure yields 0, making every
        // positive latestCode newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode.toInt() else info.versionCode
    }.getOrDefault(0)
}
