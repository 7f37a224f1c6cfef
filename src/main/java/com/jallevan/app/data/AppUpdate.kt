/*
 * Holds the newest build's name, version codes, minimum code, download URL and two note texts.
 */
package com.jallevan.app.data

/** Latest app build info. */
data class AppUpdate(
    val latestCode: Int, val latestName: String, val minCode: Int,
    val downloadUrl: String, val notesAr: String, val notesEn: String,
) {
    companion object
}
