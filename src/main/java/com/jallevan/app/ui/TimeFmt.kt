/*
 * Turns ISO-8601 timestamps into date-time, clock-only or date strings in the device's zone,
 * reading input without an offset as UTC. Blank input gives an empty string, and input that fails
 * to parse falls back to slicing the raw text.
 */
package com.jallevan.app.ui

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

// Formats ISO timestamps in the device's local zone.
object TimeFmt {
    private val dt: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.US)
    private val hhmm: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.US)
    /**
     * A getter, so each call reads the current default zone.
     */
    private val zone: ZoneId get() = ZoneId.systemDefault()

    private fun parse(iso: String): OffsetDateTime? = runCatching {
        var v = iso.trim()
        // Interpret an offset-less string as UTC.
        val hasOffset = v.length > 19 &&
            (v.endsWith("Z") || v.takeLast(6).let { it[0] == '+' || it[0] == '-' })
        // Only strings longer than 19 characters that end in Z, or have + or - six characters from
        // the end, are left as they are; all others get Z appended.
        if (!hasOffset) v += "Z"
        OffsetDateTime.parse(v)
    }.getOrNull()

    // Full "YYYY-MM-DD HH:MM" in the device's local zone.
    fun local(iso: String?): String {
        if (iso.isNullOrBlank()) return ""
        // Text that fails to parse is cut to its first 16 characters, with T turned into a space,
        // and is not converted to the local zone.
        val o = parse(iso) ?: return iso.take(16).replace('T', ' ')
        return o.atZoneSameInstant(zone).format(dt)
    }

    // Local clock-only "HH:MM".
    fun localClock(iso: String?): String {
        if (iso.isNullOrBlank()) return ""
        val o = parse(iso) ?: return iso.take(16).takeLast(5)
        return o.atZoneSameInstant(zone).format(hhmm)
    }

    // Local date "YYYY-MM-DD".
    fun localDate(iso: String?): String {
        if (iso.isNullOrBlank()) return ""
        val o = parse(iso) ?: return iso.take(10)
        return o.atZoneSameInstant(zone).toLocalDate().toString()
    }
}
