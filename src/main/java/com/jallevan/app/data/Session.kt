package com.jallevan.app.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * App-wide in-memory session. The token and user details are persisted
 * across app restarts while "remember me" is on.
 */
object Session {
    // Backed by SharedPreferences ("kss") so it survives app restarts.
    var token: String by mutableStateOf("")
        private set
    var userName: String by mutableStateOf("")
        private set
    var userUuid: String by mutableStateOf("")
        private set
    /** Remember-me preference. Persisted by [updateRememberMe]. */
    var rememberMe: Boolean by mutableStateOf(true)
        private set
    /** Last phone number used to sign in. Saved on [signIn] when not blank. */
    var rememberedPhone: String by mutableStateOf("")
        private set

    private var prefs: SharedPreferences? = null

    /** Restores a persisted session and any pending handoff. */
    fun init(context: Context) {
        prefs = context.applicationContext
            .getSharedPreferences("kss", Context.MODE_PRIVATE)
        // rememberMe is restored first and defaults to true, so a fresh install persists the
        // session on sign-in.
        rememberMe     = prefs?.getBoolean("remember_me", true) ?: true
        rememberedPhone = prefs?.getString("remembered_phone", "") ?: ""
        token          = prefs?.getString("token", "") ?: ""
        userName       = prefs?.getString("user_name", "") ?: ""
        userUuid       = prefs?.getString("user_uuid", "") ?: ""
        // Restore any pending handoff stored in the "prov" preferences.
        pendingHandoff = context.applicationContext
            .getSharedPreferences("prov", Context.MODE_PRIVATE)
            .getString("handoff", null)
    }

    /**
     * The in-memory session is always replaced. Whether it reaches disk depends on the current
     * rememberMe value.
     */
    fun signIn(newToken: String, name: String, uuid: String, phone: String = "") {
        token = newToken; userName = name; userUuid = uuid
        // A blank phone keeps the previously remembered number rather than erasing it.
        if (phone.isNotBlank()) rememberedPhone = phone
        // Before init, prefs is null, so sign-in lives only in memory until the process dies.
        prefs?.edit()?.run {
            if (rememberMe) {
                putString("token", token); putString("user_name", name)
                putString("user_uuid", uuid)
                putString("remembered_phone", rememberedPhone)
            } else {
                // With remember-me off, stale stored credentials are removed, but remembered_phone
                // is kept.
                remove("token"); remove("user_name"); remove("user_uuid")
            }
            apply()
        }
    }

    /** Updates the "Remember me" preference and persists or clears the session accordingly. */
    fun updateRememberMe(value: Boolean) {
        rememberMe = value
        prefs?.edit()?.putBoolean("remember_me", value)?.apply()
        // Turning remember-me off clears only the stored copy. The user stays signed in for this
        // run.
        if (!value) {
            prefs?.edit()?.run {
                remove("token"); remove("user_name"); remove("user_uuid"); apply()
            }
        } else if (token.isNotBlank()) {
            prefs?.edit()?.run {
                putString("token", token); putString("user_name", userName)
                putString("user_uuid", userUuid)
                putString("remembered_phone", rememberedPhone)
                apply()
            }
        }
    }

    /**
     * remember_me and remembered_phone survive sign-out.
     */
    fun signOut() {
        token = ""; userName = ""; userUuid = ""
        prefs?.edit()?.run {
            remove("token"); remove("user_name"); remove("user_uuid"); apply()
        }
    }

    /**
     * A whitespace-only token counts as signed out.
     */
    val signedIn: Boolean get() = token.isNotBlank()

    data class WelcomeInfo(
        val planName: String,
        val daysRemaining: Int,
        val devicesMax: Int,
    )

    /** Plan summary to welcome the user with; null when there is none. */
    var welcome: WelcomeInfo? by mutableStateOf(null)

    /** Pending onboarding handoff, restored from the "prov" preferences in [init]. */
    var pendingHandoff: String? by mutableStateOf(null)
}
