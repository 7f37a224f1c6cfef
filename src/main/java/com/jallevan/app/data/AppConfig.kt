package com.jallevan.app.data

import org.json.JSONObject

/** Fetches server-published Android app metadata. Returns null unless the server
 *  publishes a positive Android version code. */
suspend fun appConfig(): AppUpdate? {
    return AppUpdate.parse(Api.data(Api.request("/app-config")))
}

/** The "app" object of app-config's data; null unless it names a positive Android version code. */
fun AppUpdate.Companion.parse(data: JSONObject): AppUpdate? {
    val a = data.optJSONObject("app") ?: return null
    // A missing code defaults to 0, which the next check turns into null.
    val latest = a.optInt("latest_android_code", 0)
    if (latest <= 0) return null
    // A blank or missing download URL falls back to a fixed APK link.
    val download = a.optString("android_download_url").ifBlank { "https://downloads.example/Korean-Power.apk" }
    return AppUpdate(
        latestCode = latest,
        latestName = a.optString("latest_android_version"),
        minCode = a.optInt("minimum_android_code", 0),
        downloadUrl = download,
        notesAr = a.optString("android_release_notes_ar"),
        notesEn = a.optString("android_release_notes_en"),
    )
}
