package com.jallevan.app.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/**
 * One shape scale for the whole app. Pick from these instead of raw
 * `RoundedCornerShape(N.dp)` so cards in different tabs share corners.
 */
object KShape {
    /**
     * Radii rise in order: sm 12, md 14, card 20, lg 22, xl 26. Keep that order when adjusting
     * values.
     */
    val sm: RoundedCornerShape = RoundedCornerShape(12.dp)
    val md: RoundedCornerShape = RoundedCornerShape(14.dp)
    /** The default card container. */
    val card: RoundedCornerShape = RoundedCornerShape(20.dp)
    val lg: RoundedCornerShape = RoundedCornerShape(22.dp)
    /**
     * This is the same 26dp as the sheet's top corners. Change both together to keep them matched.
     */
    val xl: RoundedCornerShape = RoundedCornerShape(26.dp)
    /** Top corners only rounded, for bottom sheets. */
    val sheet: RoundedCornerShape =
        RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp)
    /** Fully-rounded pills. */
    val pill: RoundedCornerShape = RoundedCornerShape(999.dp)
}
