/*
 * Holds the app's fixed colors: a green scale from light P50 to dark P950, neutral surface, text
 * and border tones, status colors, and gradient brushes.
 */
package com.jallevan.app.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** App palette. */
object KColor {
    val P50 = Color(0xFFF0FDF6); val P100 = Color(0xFFDCFCE9); val P200 = Color(0xFFBBF7D6)
    val P300 = Color(0xFF7DEBCD); val P400 = Color(0xFF34D399); val P500 = Color(0xFF10B981)
    val P600 = Color(0xFF248B5F); val P700 = Color(0xFF1A6B48); val P800 = Color(0xFF155439)
    val P900 = Color(0xFF103E29); val P950 = Color(0xFF0A2818)

    /**
     * Accent aliases P500, so changing P500 also changes Accent.
     */
    val Accent = P500
    val Bg = Color(0xFFF0F4F8)
    val Surface = Color(0xFFFFFFFF)
    val SurfaceSoft = Color(0xFFF8FAFC)
    val Ink = Color(0xFF0F0A25)
    val Muted = Color(0xFF6B7280)
    val Faint = Color(0xFF94A3B8)
    val Border = Color(0xFFE5E7EB)

    /** Warning, danger and offline colors. */
    val Danger = Color(0xFFDC2626); val DangerSoft = Color(0xFFFEE2E2)
    val Warn = Color(0xFFD97706); val WarnSoft = Color(0xFFFEF3C7)
    /**
     * Same value as Faint, but kept as its own field.
     */
    val Offline = Color(0xFF94A3B8)

    /**
     * With default offsets, linearGradient runs diagonally from the top-left to the bottom-right
     * of the drawn area.
     */
    val Hero: Brush = Brush.linearGradient(listOf(P600, P700))
    val HeroBright: Brush = Brush.linearGradient(listOf(P600, P300))
    /**
     * These two colors are literals, not taken from the P scale.
     */
    val HeroDark: Brush = Brush.linearGradient(listOf(Color(0xFF173140), Color(0xFF329F4D)))
}
