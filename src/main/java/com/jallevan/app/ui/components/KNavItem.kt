/*
 * Holds an icon, label and click callback; data-class equality compares the callback lambda by
 * reference.
 */
package com.jallevan.app.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

data class KNavItem(
    val icon: ImageVector,
    val label: String,
    val onClick: () -> Unit
)
