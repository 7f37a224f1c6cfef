package com.jallevan.app.data

/** Cancels the timer identified by [uuid]. */
suspend fun cancelTimer(uuid: String) = Api.request("/timers/$uuid", "DELETE")
