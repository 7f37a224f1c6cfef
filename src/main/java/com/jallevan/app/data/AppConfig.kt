package com.jallevan.app.data

/** Fetches server-published Android app metadata. Returns null unless the server
 *  publishes a positive Android version code. */
suspend fun appConfig(): AppUpdate? {
    // Passes an empty base, unlike the other calls in this package.
    val resp = Api.request("/app-config", base = "")
    val a = Api.data(resp).optJSONObject("app") ?: return null
    // A missing code defaults to 0, which the next check turns into null.
    val latest = a.optInt("latest_android_code", 0)
    if (latest <= 0) return null
    // A blank or missing download URL falls back to a fixed APK link.
    val download = a.optString("android_download_url").ifBlank { "https://downloads.example/Korean-Power.apk" }
    return AppUpdate(
        latestAndroidCode = latest,
        latestAndroidVersion = a.optString("latest_android_version"),
        minimumAndroidCode = a.optInt("minimum_android_code", 0),
        androidDownloadUrl = download,
        releaseNotesAr = a.optString("android_release_notes_ar"),
        releaseNotesEn = a.optString("android_release_notes_en"),
    )
}
