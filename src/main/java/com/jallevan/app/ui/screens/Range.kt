/*
 * Selectable time ranges, each pairing a short key with a localized label string resource.
 */
package com.jallevan.app.ui.screens

import androidx.annotation.StringRes
import com.jallevan.app.R

enum class Range(val key: String, @StringRes val labelRes: Int) {
    Today("today", R.string.range_today),
    Week("7d", R.string.range_7d),
    Month("30d", R.string.range_30d),
}
