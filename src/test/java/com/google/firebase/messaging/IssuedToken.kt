package com.google.firebase.messaging

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

// Play services stand in for a test: while [block] runs, a Firebase app exists and has already issued
// [token] to this install (kept in the messaging library's own store), as on a phone at onNewToken.
fun withIssuedToken(context: Context, token: String, block: () -> Unit) {
    val app = FirebaseApp.initializeApp(context, FirebaseOptions.Builder().setApplicationId("1:1:android:1")
        .setProjectId("stand-in").setApiKey("stand-in").setGcmSenderId("1").build())
    val version = context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toString()
    Store(context).saveToken("", app.options.gcmSenderId!!, token, version)
    try { block() } finally { app.delete() }
}
