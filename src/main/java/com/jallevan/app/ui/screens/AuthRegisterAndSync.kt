/*
 * Registers an account from the form fields, then calls Push.sync, which is skipped if
 * registration throws.
 */
package com.jallevan.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Api
import com.jallevan.app.data.register
import com.jallevan.app.push.Push

internal suspend fun authRegisterAndSync(
    ctx: Context,
    name: MutableState<String>,
    phone: MutableState<String>,
    password: MutableState<String>,
    email: MutableState<String>,
) {
    // An email that is blank after trimming is sent as null, and the password is passed untrimmed.
    val e = email.value.trim(); Api.register(name.value.trim(), phone.value.trim(), password.value, if (e.isBlank()) null else e); Push.sync(ctx)
}
