package com.jallevan.app.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * One spacing scale. Use these, not raw .dp.
 */
object KSpace {
    /**
     * Steps of 4dp up to 24, then a jump to 32.
     */
    val xs: Dp = 4.dp
    val sm: Dp = 8.dp
    val md: Dp = 12.dp
    val lg: Dp = 16.dp
    /**
     * This is the same 20dp as page, but the two are kept separate so either can change alone.
     */
    val xl: Dp = 20.dp
    val xxl: Dp = 24.dp
    val xxxl: Dp = 32.dp
    /** Horizontal screen gutter. */
    val page: Dp = 20.dp
}
