/*
 * Logs in with the trimmed phone and the password, then calls Push.sync, which is skipped if
 * Api.login throws.
 */
package com.jallevan.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Api
import com.jallevan.app.push.Push

internal suspend fun authLoginAndSync(ctx: Context, phone: MutableState<String>, password: MutableState<String>) {
    Api.login(phone.value.trim(), password.value); Push.sync(ctx)
}
