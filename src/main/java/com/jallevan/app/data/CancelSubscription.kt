package com.jallevan.app.data

/** Cancel the active subscription. */
suspend fun cancelSubscription() = Api.request("/subscription/cancel", "POST")
