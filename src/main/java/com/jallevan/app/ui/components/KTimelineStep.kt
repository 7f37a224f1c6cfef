/*
 * Describes one labelled step with its StepState and optional detail text, which defaults to null.
 */
package com.jallevan.app.ui.components

data class KTimelineStep(
    val label: String,
    val state: StepState,
    val detail: String? = null
)
